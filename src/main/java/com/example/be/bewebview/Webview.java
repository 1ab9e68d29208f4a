/*
 * Hosts one WebView-based app shell. It loads the main page, serves project resources from local
 * storage or bundled assets, and exposes a JavaScript bridge for speech evaluation, audio
 * playback, zip downloads, photo upload and saved login. Page calls arrive on JsToJava. Work that
 * finishes on other threads (downloads, uploads, playback progress) posts numbered messages to the
 * static mainHandler, which calls the matching method on mActivity. Those methods push results
 * into the page through javascript: URLs. Permission flags, the current activity reference and the
 * back-press exit flag are static and shared by all of these paths.
 */
package com.example.be.bewebview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.ButterKnife;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.PauseOnScrollListener;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.baoyz.actionsheet.ActionSheet;
import com.example.be.domain.SpeakBean;
import com.example.be.reciver.ConnectionReciver;
import com.example.be.util.Constants;
import com.example.be.util.MyAudioTrackThread;
import com.example.be.util.SnackBarUtil;
import com.example.be.util.Validate;
import com.example.be.util.XmlResultParser;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.ise.result.Result;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.message.PushAgent;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * onCreate creates the WebView, the loading indicator and the evaluator before the first page
 * load, so bridge calls and handler callbacks assume they are non-null. The connectivity receiver
 * registered there is removed in onDestroy.
 */
public class Webview extends AppCompatActivity {

    /**
     * Created and registered in initNetworkReceiver. The null check in onDestroy skips
     * unregistering if onCreate stopped before registration.
     */
    private ConnectionReciver connectionReceiver;

    private WebView webView;

    //handler通信
    public static  Webview mActivity;
    /**
     * Message codes are: 1 download success, 2 download error, 3 download progress, 4 playback
     * position, 5 playback end, 6 clear the exit flag, 7 upload success, 8 upload error, 9 picker
     * dismissed, 10 playback paused, 11 playback error. Every branch except 6 calls through
     * mActivity, so no message may arrive before initData has set it. The no-argument Handler
     * binds to the looper of the thread that initialises the class, which for an activity is the
     * main thread.
     */
    public static Handler mainHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what){
                case 1:
                    String type = msg.getData().getString("type");
                    mActivity.downLoadSuccess(type);
                    Log.d("handlerSuccess",type);
                    break;
                case 2:
                    String message = msg.getData().getString("message");
                    mActivity.downLoadError(message);
                    Log.d("handlerError",message);
                    break;
                case 3:
                    String progress = msg.getData().getString("progress");
                    // Progress arrives as a decimal string and is truncated toward zero before
                    // reaching the page. For example, "42.7" becomes 42.7f, then 42, then "42". A
                    // null or non-numeric value makes parseFloat throw here, on the handler's
                    // thread.
                    String shortprogress = String.valueOf((int) Float.parseFloat(progress));
                    mActivity.downLoadProgress(shortprogress);
                    Log.d("handlerProgress",shortprogress);
                    break;
                case 4:
                    String currentPosition = msg.getData().getString("currentPosition");
                    String duration = msg.getData().getString("duration");
                    String mark = msg.getData().getString("mark");
                    mActivity.mp3CurrentPostion(currentPosition,duration,mark);
                    break;
                case 5:
                    String endMark = msg.getData().getString("mark");
                    mActivity.mp3Complete(endMark);
                    break;
                case 6:
                    // exit() sends this two seconds after the first back press, which closes the
                    // window in which a second press leaves the app.
                    isExit = false;
                    break;
                case 7:
                    String img = msg.getData().getString("img");
                    String index = msg.getData().getString("index");
                    String que = msg.getData().getString("que");
                    String complete = msg.getData().getString("complete");
                    mActivity.imgUp(img,index,que,complete);
                    break;
                case 8:
                    String errorIndex = msg.getData().getString("index");
                    String errorMessage = msg.getData().getString("message");
                    mActivity.imgUpError(errorIndex,errorMessage);
                    break;
                case 9:
                    mActivity.imgCancel();
                    break;
                case 10:
                    // The position arrives in milliseconds as an int, and mp3Pause turns it into
                    // whole seconds.
                    int pausePosition = msg.getData().getInt("current");
                    mActivity.mp3Pause(pausePosition);
                    break;
                case 11:
                    String errorStr = msg.getData().getString("error");
                    mActivity.mp3Error(errorStr);
                    break;
            }
        }
    };
    /**
     * Created once in initData. recordAndEvaluate configures and starts it, and stop() ends it.
     */
    private SpeechEvaluator mSpeechEvaluator;
    /**
     * Holds the latest raw result string from the evaluator listener. Only a final, non-empty one
     * is parsed.
     */
    private String evaluateResult;

    /**
     * Shown when each navigation starts and hidden again by TimeControlTask once the page reports
     * full progress.
     */
    private AVLoadingIndicatorView av;
    /**
     * Recomputed on each recordAndEvaluate from the fixed sample rate, channel and format fields,
     * then used as the AudioRecord buffer size.
     */
    private int mMinBufSize;

    /**
     * Replaced with an empty list on every solveInput call and handed to the picker as its
     * selected set. The picker result callback then appends the returned photos.
     */
    private List<PhotoInfo> mPhotoList;
    private ChoosePhotoListAdapter mChoosePhotoListAdapter;
    /**
     * These static flags mirror the last known permission state. openSdStorage and openAudio set
     * them, and so does onRequestPermissionsResult, which arrives asynchronously. A call made
     * right after a request therefore still sees false.
     */
    private static  boolean permit_openSd;
    private static  boolean permit_recordAudio;

    /**
     * These three values mean 16 kHz, mono, 16-bit PCM. They define the recorder and the minimum
     * buffer size computed from them.
     */
    private static int mSampleRateInHz = 16000;
    private static int mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Static, so a recorder left from a previous evaluation can be released before a new one is
     * built.
     */
    private static AudioRecord mRecord;
    Handler mAudioTrackHandler;
    /**
     * PCM bytes that playPcm loads for the playback thread. Each later playPcm call replaces them.
     */
    byte[] mAudioTrackdata = null;
    /**
     * Only one playback thread is kept. play() interrupts the previous one before starting its
     * replacement.
     */
    Thread mAudioTrackThread = null;
    /**
     * True only during the two-second window after the first counted back press. onResume and
     * message 6 reset it.
     */
    private static boolean isExit = false;
    private int mAudioSource = MediaRecorder.AudioSource.MIC;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters. Storage permission is checked first so permit_openSd is set before
        // request interception may start downloads. initData sets mActivity and the evaluator
        // before any bridge call. initView must run before initWebView, which reads webView and
        // av.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        //绑定 控件
        ButterKnife.bind(this);
        openSdStorage();
        //改变状态栏颜色
        changeSystemBarColor();
        //初始化数据库
        Connector.getDatabase();

        initNetworkReceiver();
        initData();
        initView();
        initWebView();
        initPush();

        // Reports app start to the push agent. initPush has an empty body, so this line is the
        // only push setup in this class.
        PushAgent.getInstance(this).onAppStart();
    }

    //根据Android api选择是否改变状态栏颜色
    public void changeSystemBarColor(){

        // Translucent status and tinting need KitKat or later. On older versions the status bar
        // keeps its default look.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(Webview.this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.statusBar);
        }
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Sets or clears a single flag bit and leaves every other window flag as it was. For
        // example, with on=false, flags &= ~bits removes only FLAG_TRANSLUCENT_STATUS.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }



    //app路径获取测试
    public void test(){
        // Logs several standard storage roots for inspection. Nothing reads the values afterwards.
        String dir_dataDirectory = Environment.getDataDirectory().toString();
        String dir_downLoadCacheDir = Environment.getDownloadCacheDirectory().toString();
        String dir_externalStorage = Environment.getExternalStorageDirectory().toString();
        String dir_externalStoragePu = Environment.getExternalStoragePublicDirectory("zip").toString();
        String dir_rootDirectory  = Environment.getRootDirectory().getPath();

        Log.d("dir_dataDirectory",dir_dataDirectory);
        Log.d("dir_downLoadCacheDir",dir_downLoadCacheDir);
        Log.d("dir_externalStorage",dir_externalStorage);
        Log.d("dir_externalStoragePu",dir_externalStoragePu);
        Log.d("dir_rootDirectory",dir_rootDirectory);

    }
    //初始化数据
    public void initData(){
        // Must run before any message reaches mainHandler, which calls through this static
        // reference. It always points at the most recently created instance.
        mActivity = this;
        // The speech utility is set up with the app id string first, because the evaluator created
        // on the next line depends on it.
        SpeechUtility.createUtility(Webview.this, "appid" + getString(R.string.appid));
        mSpeechEvaluator = SpeechEvaluator.createEvaluator(Webview.this, null);

    }

    //初始化界面
    public void initView(){
        webView = (WebView)findViewById(R.id.main_webview);
        av = (AVLoadingIndicatorView)findViewById(R.id.avloadingIndicatorView);

    }
    //初始化网络状态的广播注册
    public void initNetworkReceiver(){
        connectionReceiver = new ConnectionReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver listens for connectivity changes for the activity's lifetime and is removed
        // in onDestroy.
        registerReceiver(connectionReceiver,intentFilter);
    }

    //初始化WebView的设置
    public void initWebViewSettings(){
        WebSettings webSettings = webView.getSettings();

        //支持JavaScript脚本
        webSettings.setJavaScriptEnabled(true);
        // The suffix from the android_agent resource is appended to the stock user agent, so the
        // page can tell it runs inside this client.
        String ua = webSettings.getUserAgentString();
        //追加一个用于标识是Android客户端的UA
        webSettings.setUserAgentString(ua+getString(R.string.android_agent));
        //设置是否允许WebView使用File协议
        webSettings.setAllowFileAccess(true);
        //设置WebView的缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        //设置是否使用WebView的内置缩放机制
        webSettings.setBuiltInZoomControls(true);

        //设置WebView的view窗口是否充满父容器
        webSettings.setUseWideViewPort(true);
        //设置是否开启WebView的概览模式
        webSettings.setLoadWithOverviewMode(true);
        //设置渲染优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //打开DOM缓存,设置SQL数据库
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // The database and the app cache share one directory under the app's private files dir,
        // named by Constants.APP_CACAHE_DIRNAME.
        String cacheDirPath = getFilesDir().getAbsolutePath() + Constants.APP_CACAHE_DIRNAME;
        Log.i("cache path:", "cacheDirPath=" + cacheDirPath);
        //设置数据库和缓存的路径
        webSettings.setDatabasePath(cacheDirPath);
        webSettings.setAppCachePath(cacheDirPath);
        // The app cache is enabled only after its path has been set on the previous line.
        webSettings.setAppCacheEnabled(true);
        //最大缓存值,20M
        webSettings.setAppCacheMaxSize(20 * 1024 * 1024);

        //允许JS自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //允许混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets secure pages load plain-HTTP subresources. Before Lollipop no mixed-content
            // setting is made here.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

    }

    //初始化WebView
    @SuppressLint("JavascriptInterface")
    public void initWebView(){

        // Settings are applied before the bridge and clients are attached and before the first
        // loadUrl at the end of this method. The bridge is exposed to page script under the name
        // held in the record string resource. Only its @JavascriptInterface methods are reachable
        // from script.
        initWebViewSettings();
        //设置JavaInterface
        webView.addJavascriptInterface(new JsToJava(), getString(R.string.record));
        //设置WebViewClient
        webView.setWebViewClient(new WebViewClient(){


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("start",url);
                super.onPageStarted(view, url, favicon);
                // Every navigation hides the page and shows the indicator. onPageFinished later
                // reverses this through TimeControlTask.
                av.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
            }

             @Override
             public void onLoadResource(WebView view, String url) {
                 Log.e("cache", "onLoadResource-url=" + url);
                super.onLoadResource(view, url);
             }

             @Override
             public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                 // Runs on a WebView worker thread for each request. Returning a response serves
                 // local bytes, and returning null lets the WebView fetch the URL normally.
                 Log.d("Webview","shouldInterceptRequest url="+url);
                 WebResourceResponse webResourceResponse = null;
                 if (url.contains("ajax.php") && !Validate.isNetworkConnected(Webview.this)){
                 }
                 //判断是外网地址(项目内)做文件替换
                 if(url.contains("http://ws.example/resource/be"))
                 {
                     // Drops the first 17 characters, which is the length of the scheme and host
                     // part of the prefix tested above, and keeps the path. For example, that host
                     // plus "/resource/be/u1/a.mp3" maps to STORAGE_URL_START +
                     // "/resource/be/u1/a.mp3".
                     String path = url.substring(17,url.length());
                     //替换内部资源地址
                     File file = new File(Constants.STORAGE_URL_START+path);
                     Log.d("path",path);
                     // The canonical-path check turns away paths that resolve outside the storage
                     // root, such as ones climbing with "..". Returning null sends the request to
                     // the network instead.
                     if (!isInsideDir(Constants.STORAGE_URL_START, file.getPath())){
                         return null;
                     }
                     try {
                         // A missing file throws FileNotFoundException, an IOException caught
                         // below. The response then stays null and the page loads from the
                         // network.
                         FileInputStream fin = new FileInputStream(file);
                         String[] urlArray = url.split("/");
                         int count = urlArray.length;
                         Log.d("count",count+"");
                        // The extension is the text after the last dot of the last URL segment;
                        // for example, "a.b.mp3" gives "mp3". split drops trailing empty strings,
                        // so a URL ending in "/" uses the segment before it. Unknown extensions
                        // close the opened stream and leave the response null.
                        String suffixes = urlArray[count-1];
                        String[] suffixesArray = suffixes.split("\\.");
                        int suCount = suffixesArray.length;
                         //按文件后缀返回对应的类型
                        if (suffixesArray[suCount-1].equals("jpg") || suffixesArray[suCount-1].equals("png") || suffixesArray[suCount-1].equals("jpeg") || suffixesArray[suCount-1].equals("JPG") || suffixesArray[suCount-1].equals("PNG")
                                || suffixesArray[suCount-1].equals("JPEG")){
                            // All listed image extensions are served as image/png. Only the exact
                            // lower- and upper-case spellings match, so "Jpg" falls through to the
                            // unknown case.
                            webResourceResponse = new WebResourceResponse("image/png","UTF-8",fin);
                        }else if (suffixesArray[suCount-1].equals("mp3") || suffixesArray[suCount-1].equals("MP3")){webResourceResponse = new WebResourceResponse("audio/mpeg","UTF-8",fin);}
                        else if (suffixesArray[suCount-1].equals("JSON") || suffixesArray[suCount-1].equals("json")){
                            webResourceResponse = new WebResourceResponse("application/json","UTF-8",fin);
                        }else if (suffixesArray[suCount-1].equals("lrc") || suffixesArray[suCount-1].equals("LRC")){
                             webResourceResponse = new WebResourceResponse("text/plain","UTF-8",fin);
                         }
                        else if (suffixesArray[suCount-1].equals("mp4") || suffixesArray[suCount-1].equals("MP4")){webResourceResponse = new WebResourceResponse("video/mp4","UTF-8",fin);}
                        else if (suffixesArray[suCount-1].equals("vtt") || suffixesArray[suCount-1].equals("VTT"))
                            webResourceResponse = new WebResourceResponse("text/vtt","UTF-8",fin);
                        else fin.close();


                     } catch (IOException e) {
                         e.printStackTrace();
                     }
                 }
                 else if (url.contains("http://big.ws.example/")){

                    // Keeps everything from index 21 onward, which begins at the slash after the
                    // host. For example, the host plus "css/app.css" maps to STORAGE_URL_START +
                    // "/css/app.css".
                    String path = Constants.STORAGE_URL_START + url.substring(21,url.length());
                     if (!isInsideDir(Constants.STORAGE_URL_START, path)){
                         return null;
                     }
                     String[] urls = url.split("/");
                     String[] nameType = urls[urls.length-1].split("\\.");
                     String type = nameType[nameType.length-1];

                     // Only scripts, styles and png/jpg/jpeg images are replaced; other types
                     // return null and load from the network. For each type the lookup order is a
                     // bundled asset by file name, then a stored copy at path, then a background
                     // download.
                     if (type.equals("js") || type.equals("png") || type.equals("css") || type.equals("jpg") || type.equals("jpeg")){

                         if (type.equals("jpg") || type.equals("png") || type.equals("jpeg")){
                             //先从assets中获取image
                             try {
                                 // Assets are found by file name alone under images/, css/ or js/,
                                 // ignoring the URL's directories. openFd throws IOException for a
                                 // missing or compressed asset, which leads to the local-file
                                 // fallback.
                                 FileInputStream fin = getAssets().openFd("images/"+urls[urls.length -1]).createInputStream();
                                 webResourceResponse= new WebResourceResponse("image/png","UTF-8",fin);

                             } catch (IOException e) {
                                 Log.d("replacePath",path);
                                 //如果已经存在该文件直接返回
                                 File localFile = new File(path);
                                 if (localFile.exists()){
                                     try {
                                         FileInputStream localIn = new FileInputStream(localFile);
                                         webResourceResponse = new WebResourceResponse("image/png","UTF-8",localIn);

                                     } catch (FileNotFoundException e1) {
                                         e1.printStackTrace();
                                     }
                                 }else {
                                     //文件路径处理
                                     String[] sections = path.split("/");
                                     String lastSection = sections[sections.length-1];
                                     // newPath is the directory part of path. For example,
                                     // "/sd/res/img/a.png" gives lastSection "a.png" and newPath
                                     // "/sd/res/img/".
                                     String newPath = path.substring(0,path.length()-lastSection.length());
                                     Log.d("Path",path);
                                     Log.d("newPath",newPath);
                                     //下载到本地
                                     if (permit_openSd) {
                                         // Starts only with storage permission, and hands the
                                         // service the URL, the type, the file name and the target
                                         // directory. This request still returns null and is
                                         // served from the network.
                                         Intent intentService = new Intent(Webview.this, DownLoadIntentService.class);
                                         intentService.putExtra("url", url);
                                         intentService.putExtra("fileType", "img");
                                         intentService.putExtra("filename", urls[urls.length - 1]);
                                         intentService.putExtra("filePath", newPath);
                                         startService(intentService);
                                     }
                                 }
                                 e.printStackTrace();
                             }


                         }
                         else if (type.equals("css")){
                             try {
                                 FileInputStream fin = getAssets().openFd("css/"+urls[urls.length -1]).createInputStream();
                                 webResourceResponse= new WebResourceResponse("text/css","UTF-8",fin);

                             } catch (IOException e) {
                                 Log.d("replacePath",path);
                                 File localFile= new File(path);
                                 if (localFile.exists()){
                                     try {
                                         FileInputStream localIn =new FileInputStream(localFile);
                                         webResourceResponse = new WebResourceResponse("text/css","UTF-8",localIn);

                                     } catch (FileNotFoundException e1) {
                                         e1.printStackTrace();
                                     }
                                 }else {
                                     //把文件路径处理一下
                                     String[] sections = path.split("/");
                                     String lastSection = sections[sections.length-1];
                                     // Same directory split as the image branch, with the download
                                     // tagged as css.
                                     String newPath = path.substring(0,path.length()-lastSection.length());
                                     //下载到本地
                                     if (permit_openSd) {
                                         Intent intentService = new Intent(Webview.this, DownLoadIntentService.class);
                                         intentService.putExtra("url", url);
                                         intentService.putExtra("fileType", "css");
                                         intentService.putExtra("filename", urls[urls.length - 1]);
                                         intentService.putExtra("filePath", newPath);
                                         startService(intentService);
                                     }

                                 }
                                 e.printStackTrace();
                             }

                         }else if (type.equals("js")){
                             try {
                                 FileInputStream fin = getAssets().openFd("js/"+urls[urls.length -1]).createInputStream();
                                 webResourceResponse= new WebResourceResponse("text/javascript","UTF-8",fin);

                             } catch (IOException e) {
                                 e.printStackTrace();
                                 Log.d("replacePath",path);
                                 File localFile= new File(path);
                                 if (localFile.exists()){
                                     try {
                                         FileInputStream localIn =new FileInputStream(localFile);
                                         webResourceResponse = new WebResourceResponse("text/javascript","UTF-8",localIn);
                                     } catch (FileNotFoundException e1) {
                                         e1.printStackTrace();
                                     }
                                 }else {
                                     //把文件路径处理一下
                                     String[] sections = path.split("/");
                                     String lastSection = sections[sections.length-1];
                                     // Same directory split as the image branch, with the download
                                     // tagged as js.
                                     String newPath = path.substring(0,path.length()-lastSection.length());
                                     //下载到本地
                                     if (permit_openSd) {
                                         Intent intentService = new Intent(Webview.this, DownLoadIntentService.class);
                                         intentService.putExtra("url", url);
                                         intentService.putExtra("fileType", "js");
                                         intentService.putExtra("filename", urls[urls.length - 1]);
                                         intentService.putExtra("filePath", newPath);
                                         startService(intentService);
                                     }
                                 }
                             }
                         }
                     }

                 }

                 return webResourceResponse;
             }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("finish",url);
                super.onPageFinished(view, url);
                Log.d("webViewProgress",webView.getProgress()+"");
                // The reveal is scheduled only when progress reads 100. Otherwise the page stays
                // hidden until a later finish reaches 100.
                if (webView.getProgress() == 100){
                    new TimeControlTask().execute();
                }
            }
        });
        // Each override defers to the default WebChromeClient handling of alert, prompt and
        // confirm dialogs.
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
           public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }
        });

        //初始化网络连接状态
        if (Validate.isNetworkConnected(Webview.this)){
            // When online, the main URL loads and the indicator stays up until onPageFinished
            // schedules the reveal.
            webView.loadUrl(Constants.MAIN_URL);
        }
        else {
            // When offline, the bundled login page loads and is revealed at once with a notice,
            // without waiting for onPageFinished.
            webView.loadUrl("file:///android_asset/B_login.html");
            SnackBarUtil.showSnackBar(this,getString(R.string.network_not_available));
            av.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /*
    *登录请求
    *
    * */
    public void Login(){

        // Login and loginNetwork only switch between the bundled login page and the main URL.
        webView.loadUrl("file:///android_asset/B_login.html");
    }
    /*
    * 登录成功请求首页
    * */
    public void loginNetwork(){
        webView.loadUrl(Constants.MAIN_URL);
    }
    /*
    * 销毁Activity时取消网络连接状态的广播注册
    * */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectionReceiver != null){
            // Pairs with the registration in initNetworkReceiver.
            unregisterReceiver(connectionReceiver);
        }
    }
    /*
     DM
      */

    public void downLoadError(String error){
        // These three are reached from mainHandler codes 2, 3 and 1. error goes inside single
        // quotes, while percent and type are inserted bare as script; for example, percent "42"
        // produces DM.progress(42).
        webView.loadUrl("javascript:DM.error('"+error+"')");
    }
    public void downLoadProgress(String percent){
        webView.loadUrl("javascript:DM.progress("+percent+")");
    }
    public void downLoadSuccess(String type){
        webView.loadUrl("javascript:DM.success("+type+")");
    }

    /**
     * onActivityResult answers this callback and then clears it for FILECHOOSER_RESULTCODE.
     */
    private ValueCallback<Uri> mUploadMessage;
    private final int REQUEST_CODE_CAMERA = 1000;
    private final int REQUEST_CODE_GALLERY = 1001;
    /**
     * solveInput writes uploadpath, Que, Index and Userid, and the picker callback reads them
     * later. They therefore hold the values from the most recent solveInput call.
     */
    private String uploadpath = "";
    private String Que = "";
    private String Index = "";
    private String Userid = "";

    //选图结果回调，逐张上传图片
    private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback() {

        @Override
        public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
            // If resultList is null, nothing is uploaded and nothing is reported to the page.
            if(resultList!=null){
                mPhotoList.addAll(resultList);

                for (int i = 0; i < resultList.size(); i ++){
                    Log.d("photoPath",resultList.get(i).getPhotoPath());
                }
                // Index must parse as a decimal integer. solveInput only checks that it is
                // non-empty, so text such as "a" throws NumberFormatException here.
                int indexInt = Integer.valueOf(Index);
                for(int i = 0; i < resultList.size(); i++){
                    File file = new File(resultList.get(i).getPhotoPath());
                    String timeStr = System.currentTimeMillis() + "";

                    // The ticket is the MD5 of the user id, the current millisecond time and a
                    // fixed suffix. The same timeStr is also sent as the time parameter.
                    String str = Userid + timeStr + "ws.example";

                    String str_md5 = Validate.getMD5(str);
                    Log.d("str_md5",str_md5);
                    // Each photo gets its own page slot. With Index "3" and two photos, indexNew
                    // is "3" and then "4".
                    String indexNew = "" + (indexInt+i);
                    Log.d("indexNew",indexNew);
                    // Captured so the asynchronous callback can tell which photo of this batch it
                    // answers.
                    final  int finalI = i;

            //将userid、que、index、签名ticket和时间随图片一起传到后台
            OkHttpUtils
                    .post(uploadpath)
                    .tag(this)
                    .params("que", Que)
                    .params("index", indexNew)
                    .params("userid", Userid)
                    .params("ticket", str_md5)
                    .params("time", timeStr)
                    .params("file", file)
                    .execute(new StringCallback() {

                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {

                            Log.d("OkhttpUtil_success",s);

                            //因为是异步的要结合messagehandler
                            try {
                                // Expects a JSON object with Status. On "Success" it also needs
                                // Img, Index and Que. A missing key throws JSONException, which is
                                // only logged, and the page then hears nothing for this photo.
                                JSONObject jsonObject = new JSONObject(s);
                                String status = jsonObject.getString("Status");
                                if (status.equals("Success")){
                                    String img = jsonObject.getString("Img");
                                    String index = jsonObject.getString("Index");
                                    String que = jsonObject.getString("Que");
                                    Log.d("jsonObject",status+","+img+","+index+","+que);
                                    Message msg = new Message();
                                    msg.what = 7;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("img",img);
                                    // The page receives the locally computed indexNew. The
                                    // server's Index is read only for logging.
                                    bundle.putString("index",indexNew);
                                    bundle.putString("que",que);
                                    // complete is "1" for the last photo by list position, not by
                                    // arrival order. Because uploads run concurrently, that
                                    // message can reach the page before earlier photos finish.
                                    if (finalI == resultList.size()-1){
                                        //当前是多张的最后一张图片
                                        bundle.putString("complete","1");
                                    }else{
                                        bundle.putString("complete","0");
                                    }
                                    msg.setData(bundle);
                                    // Results go through mainHandler so imgUp and imgUpError run
                                    // on the handler's thread, where the WebView may be touched.
                                    mainHandler.sendMessage(msg);
                                }else {
                                    //返回失败信息
                                    String message = jsonObject.getString("Message");
                                    Message msg = new Message();
                                    msg.what = 8;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("message",message);
                                    bundle.putString("index",indexNew);
                                    msg.setData(bundle);
                                    mainHandler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                            super.onError(isFromCache, call, response, e);
                            // Uses the exception message when there is one, and otherwise the HTTP
                            // status, e.g. "HTTP 500". It assumes at least one of the two is
                            // non-null.
                            String message = e != null ? e.getMessage() : "HTTP " + response.code();
                            Log.d("OkhttpUtil_error",""+message);
                            Message msg = new Message();
                            msg.what = 8;
                            Bundle bundle = new Bundle();
                            bundle.putString("message",message);
                            bundle.putString("index",indexNew);
                            msg.setData(bundle);
                            mainHandler.sendMessage(msg);
                        }
                    });


                }

            }
        }
        @Override
        public void onHanlderFailure(int requestCode, String errorMsg) {
            // Picker failures only show a toast; the page is not told.
            Toast.makeText(Webview.this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    };

    /*
    * 供JS调用的本地接口
    * */
    private class JsToJava{

        /**
         * initListener builds a new one on every recordAndEvaluate, so each evaluation gets its
         * own listener.
         */
        private EvaluatorListener mEvaluatorListener;
        private String bookname;
        private String classid;
        private String speakItemid;

        //录音回调
        public Handler stopRecordHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {

                // Message code 1 ends the running evaluation through stop().
                switch (msg.what){
                    case 1:stop();
                        Log.d("stoprecord","true");
                        break;
                }

            }
        };

        private long mp3SourceTime;
        //录音评测参数
        public void setEvaParams(int time){
            // Parameters are set on the shared evaluator before every start, so each recording
            // uses the timeout derived from its own reference audio.
            Log.e("set","e");
            //评测语言
            mSpeechEvaluator.setParameter("language", "en_us");
            //设置评测题型
            mSpeechEvaluator.setParameter("category", "read_sentence");
            //设置文本编码格式
            mSpeechEvaluator.setParameter("text_encoding", "utf-8");
            //前端点超时
            mSpeechEvaluator.setParameter("vad_bos", "5000");
            //尾端点超时
            mSpeechEvaluator.setParameter("vad_eos", "5000");
            //录音超时
            mSpeechEvaluator.setParameter("speech_timeout", "'"+time+"'");
            //设置结果等级
            mSpeechEvaluator.setParameter("result_level", "complete");

        }
        //录音评测监听
        public void initListener(){

            // The listener only reports a final, non-empty result to the page. Errors are
            // forwarded, and the remaining callbacks only log.
            mEvaluatorListener = new EvaluatorListener() {


                @Override
                public void onResult(EvaluatorResult result, boolean isLast) {
                        evaluateResult = result.getResultString();
                        Log.d("evaluateResult",evaluateResult);
                        Log.d("isLast",isLast+"");


                    // Partial results are stored and logged. Parsing and reporting wait for isLast
                    // with a non-empty string.
                    if(!TextUtils.isEmpty(evaluateResult) && isLast){
                        XmlResultParser resultParser = new XmlResultParser();
                        Result parsedResult = resultParser.parse(evaluateResult);
                        // total_score is multiplied by 20 before it reaches the page; for example,
                        // 4.2 becomes 84.0. is_rejected is always "1". record is the "<id>.pcm"
                        // name set by recordAndEvaluate, which playPcm accepts back.
                        float totalScore = parsedResult.total_score;

                        Log.d("totalScore",totalScore+"");
                        //返回给页面成功的接口,传id和评分
                        JSONObject scoreResult = new JSONObject();
                        try {
                            scoreResult.put("is_rejected","1");
                            scoreResult.put("total_score",totalScore*20);
                            scoreResult.put("record",id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d("result",scoreResult.toString());
                        // The JSON object's text is inserted directly as the script argument of
                        // SE.success.
                        webView.loadUrl("javascript:SE.success("+scoreResult+")");

                    }
                }

                @Override
                public void onError(SpeechError error) {
                    // Errors with an empty description are dropped. Others reach SE.error as a
                    // quoted, escaped JS string.
                    if (!TextUtils.isEmpty(error.getErrorDescription())){
                        Log.d("errorEvaluate",error.getErrorDescription()+"");
                        webView.loadUrl("javascript:SE.error("+JSONObject.quote(error.getErrorDescription())+")");
                    }
                }

                @Override
                public void onVolumeChanged(int i, byte[] bytes) {
                    Log.d("volume",i+"");
                }

                @Override
                public void onBeginOfSpeech() {
                    Log.e("beginerror","e");
                }

                @Override
                public void onEndOfSpeech() {
                    Log.e("beginerror","F");
                }

                public void onVolumeChanged(int volume) {
                    Log.d("volume2",volume+"");
                }

                @Override
                public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

                }
            };

        }

        /**
         * Set before evaluation starts, so the listener can report which recording file the score
         * belongs to.
         */
        private String id;
        //录音并评测
        @JavascriptInterface
        public void recordAndEvaluate(String id,String sentence,String url){

            // The flow is: confirm or request record permission, read the reference audio's
            // duration, derive the timeout, then record to a .pcm file named by id. If permission
            // is not yet granted, the whole call does nothing, and the page must call again after
            // the user grants it.
            Log.d("recordurl",url+";"+id+";"+sentence);
            openAudio();
            if (permit_recordAudio){
                // A stored copy is preferred: the first 17 characters of url give way to
                // STORAGE_URL_START, as in shouldInterceptRequest. Otherwise the player reads url
                // itself, and prepare() blocks until the duration is known.
                String localUrl = Constants.STORAGE_URL_START+url.substring(17,url.length());
                File file = new File(localUrl);
                MediaPlayer mediaPlayer = new MediaPlayer();
                if (isInsideDir(Constants.STORAGE_URL_START, localUrl) && file.exists()){
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(localUrl);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(url);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            //录音时长取原音频时长的1.2倍
            int mp3time = mediaPlayer.getDuration();
            mediaPlayer.release();
            // The timeout is 1.2 times the reference length, truncated to an int. For example, a
            // 5000 ms clip gives 6000.0 and then 6000.
            double mp3timeDouble  = mp3time*1.2;
            int mp3timeInt = (int)mp3timeDouble;
            Log.d("recordTime",mp3time+";"+mp3timeDouble+";"+mp3timeInt);
            setEvaParams(mp3timeInt);

            initListener();
            String path  = Constants.STORAGE_URL_START+Constants.STORAGE_URL_PCMRECORD;
            // id and sentence must be non-empty, and id must not lead outside the recording
            // folder. Otherwise SE.error receives both values as one quoted string.
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(sentence) && isInsideDir(path, path + "/" + id + ".pcm")){

                path += "/" + id+".pcm";
                this.id = id+".pcm";
                // The buffer is sized to the minimum for the fixed rate, channel and format. Any
                // recorder from an earlier call is released before the new one replaces it.
                mMinBufSize = AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat);
                if (mRecord != null){
                    mRecord.release();
                }
                mRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mMinBufSize);

                // When offline, only a notice is shown and no evaluation starts.
                if (!Validate.isNetworkConnected(Webview.this)){
                    SnackBarUtil.showSnackBar(Webview.this,getResources().getString(R.string.network_not_available));
                }else {

                    //评测内容需要解码一下
                    try {
                        // sentence arrives percent-encoded and is decoded as UTF-8. For example,
                        // "Hello%20world" and "Hello+world" both become "Hello world".
                        sentence = URLDecoder.decode(sentence,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (mEvaluatorListener != null){
                        //保存评测录音的路径
                        mSpeechEvaluator.getEvaluator().setParameter("ise_audio_path",path);
                        // Starts only when initListener has produced a listener. playPcm later
                        // reads the file at this same path, using the name kept in id.
                        mSpeechEvaluator.startEvaluating(sentence, null, mEvaluatorListener);
                    }
                }

            }else {
                webView.loadUrl("javascript:SE.error(" + JSONObject.quote("id : "+id+"sentence : " + sentence) + ")");
            }
            }
        }
        //查询分数
        @JavascriptInterface
        public void readSpeakScore(String bookname,String classid,String speakItemid){
            // Matches all three columns through bound placeholders and takes the first matching
            // row.
            SpeakBean speakBean = DataSupport
                    .where("bookname = ? and classid = ? and speakItemid = ?",bookname,classid,speakItemid)
                    .findFirst(SpeakBean.class);

            speakBean.getScore();

        }
        //停止录音测评
        @JavascriptInterface
        public void stop(){
            // Stops whatever evaluation the shared evaluator is running. It is also reachable from
            // stopRecordHandler.
            if (mSpeechEvaluator != null){
                mSpeechEvaluator.stopEvaluating();
            }

        }
        //读取PCM文件数据
        public byte[] getPCMData(String filePath){
            // Reads the whole file into one array sized by file.length() and relies on a single
            // read() to fill it. On a missing or unreadable file the page gets SE.playError and
            // the method returns null.
            byte[] data = null;
            File file =new File(filePath);
            if (file == null){
                return null;
            }else{
                FileInputStream inStream;
                try {
                    inStream = new FileInputStream(file);
                    if (inStream == null){
                        return data;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    webView.loadUrl("javascript:SE.playError(FileNotFound)");

                    return null;
                }

                long size = file.length();
                data = new byte[(int)size];
                try {
                    inStream.read(data);
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    webView.loadUrl("javascript:SE.playError(FileNotFound)");
                    data = null;
                }

            }

            return data;
        }

        //播放PCM文件
        @JavascriptInterface
        public void playPcm(String record){
            // record is a file name relative to the recording folder, normally the "<id>.pcm"
            // value sent to SE.success. Names that resolve outside the folder are refused with
            // SE.playError.
            String pcmDir = Constants.STORAGE_URL_START+Constants.STORAGE_URL_PCMRECORD;
            String pcmPath = pcmDir+"/"+record;
            if (!isInsideDir(pcmDir, pcmPath)){
                webView.loadUrl("javascript:SE.playError(FileNotFound)");
                return;
            }
            mAudioTrackdata = getPCMData(pcmPath);

            if (mAudioTrackdata != null){
                play();
            }
        }
        //开启播放线程
        public void play(){
            // Each thread receives the current data, the handler and the WebView. The previous
            // thread is interrupted but not waited on before its replacement starts.
            if(mAudioTrackdata == null){
                SnackBarUtil.showSnackBar(Webview.this,"File is not exist");
            }
            else if (mAudioTrackThread == null) {
                mAudioTrackThread = new Thread(new MyAudioTrackThread(mAudioTrackdata, mAudioTrackHandler,webView));
                mAudioTrackThread.start();
            }else {
                mAudioTrackThread.interrupt();
                mAudioTrackThread = new Thread(new MyAudioTrackThread(mAudioTrackdata, mAudioTrackHandler,webView));
                mAudioTrackThread.start();
            }
        }
        //开启Service服务后台进行下载解压缩

        @JavascriptInterface
        public void downLoadZip(String bookname,String id,String url,String type){
            //中文路径回来的是转码的
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // For example, a decoded url of the form host + "/resource/book1/unit2.zip" gives
            // urlSave "/resource/book1" and a last segment, passed as id and kept as className, of
            // "unit2.zip". url must contain "/resource"; otherwise indexOf returns -1 and
            // substring throws.
            String[] urlArray = url.split("/");
            int count = urlArray.length;

            int start = url.indexOf("/resource");
            String urlStart = url.substring(0,start);
            Log.d("urlStart",urlStart);
            int start2 = url.indexOf("/"+urlArray[count-1]);
            String urlSave = url.substring(start,start2);
            Log.d("urlSave",urlSave);
            this.urlSave = urlSave;
            this.className = urlArray[count-1];

            // Without storage permission, a request is raised and code 2 tells the page "can not
            // storage data". The page has to call again once permission is granted.
            if (permit_openSd){
                Intent intentService = new Intent(Webview.this,DownLoadIntentService.class);
                intentService.putExtra("url",url);
                intentService.putExtra("fileType","zip");
                intentService.putExtra("bookname",urlSave);
                intentService.putExtra("id",urlArray[count-1]);
                intentService.putExtra("type",type);
                startService(intentService);
            }else {
                openSdStorage();
                Message msg = new Message();
                msg.what = 2;
                Bundle bundle = new Bundle();
                bundle.putString("message","can not storage data");
                msg.setData(bundle);
                mainHandler.sendMessage(msg);
            }

        }

        //mp3播放
        MediaPlayer media = null;
        /**
         * Holds Constants.MP3_PLAY while a track plays and MP3_STOP otherwise. The progress loop
         * reads it to decide whether to keep running.
         */
        private String isStop;
        /**
         * Incremented by each mp3Play. Each progress loop remembers its own value and stops once a
         * newer play has started, so only one loop reports at a time.
         */
        private int playCount;
        private String urlSave;
        private String className;

        @JavascriptInterface
        public void mp3Pause(){
            // Pausing reports the position to the page through code 10. If nothing is playing, the
            // player is left alone and nothing is sent.
            if (media != null && media.isPlaying()){
                media.pause();

                Message msg = new Message();
                msg.what = 10;
                Bundle bundle = new Bundle();
                bundle.putInt("current",media.getCurrentPosition());
                msg.setData(bundle);
                mainHandler.sendMessage(msg);
            }

        }

        @JavascriptInterface
        public void mp3Play(String url, int percent, final String mark){
            Log.d("percent",""+percent);
            Log.i("PLAYSTART","START");
            // Set to stop first, so an earlier progress loop ends even when this call fails and
            // returns early.
            isStop = Constants.MP3_STOP;
            if (url != null){
                //优先播放本地文件
                String localUrl = Constants.STORAGE_URL_START+url.substring(17,url.length());
                File file = new File(localUrl);
                if (isInsideDir(Constants.STORAGE_URL_START, localUrl) && file.exists()){
                    try {
                        // One MediaPlayer is reused across calls and reset before each new source.
                        // mp3Release sets it back to null.
                        if (media == null){
                            media = new MediaPlayer();
                        }
                        Log.i("resetStart","start");
                        media.reset();
                        media.setDataSource(localUrl);
                        media.prepare();
                        Log.i("resetEnd","end");
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed prepare returns silently, and no error reaches the page.
                        return;
                    }
                }else {
                    try {
                        if (media == null){
                            media = new MediaPlayer();
                        }
                        media.reset();
                        media.setDataSource(url);
                        media.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // percent is a 0–100 start point. A 200000 ms track with percent 25 seeks to
                // 200000*25/100 = 50000 ms.
                int current = media.getDuration()*percent/100;
                Log.d("percent",""+percent);
                Log.d("current",""+current);
                media.seekTo(current);
                media.start();
                Log.d("yibu","yibu");
                isStop = Constants.MP3_PLAY;
                final int play = ++playCount;
                //播放中每500ms向页面同步一次进度
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The first run happens on the new thread. Later runs happen on
                        // mainHandler's thread, reposted every 500 ms. Positions are sent in whole
                        // seconds; for example, 61500 ms becomes "61".
                        if (isStop.equals(Constants.MP3_PLAY) && media != null && play == playCount){
                            Message msg = new Message();
                            msg.what = 4;
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("currentPosition",""+media.getCurrentPosition()/1000);
                            bundle1.putString("duration",""+media.getDuration()/1000);
                            bundle1.putString("mark",mark);
                            msg.setData(bundle1);
                            mainHandler.sendMessage(msg);
                            mainHandler.postDelayed(this,500);
                        }
                    }
                }).start();
                media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // On completion the flag stops the progress loop and the player is reset.
                        // Code 5 then carries the same mark to the page, so it knows which track
                        // ended.
                        isStop = Constants.MP3_STOP;
                        media.reset();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (media != null){
                                    Message msg = new Message();
                                    msg.what = 5;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("mark",mark);
                                    msg.setData(bundle);
                                    mainHandler.sendMessage(msg);
                                }
                            }
                        }).start();
                    }
                });
            }
        }

        //内存释放
        @JavascriptInterface
        public void mp3Release(){
            // Stops and frees the player; the next mp3Play creates a fresh one.
            if (media != null){
                media.stop();
                media.release();
                media = null;
                isStop = Constants.MP3_STOP;
            }
        }

        //测试相机获取图片的方法
        @JavascriptInterface
        public void phototest(){
            Log.d("photo","photo");
        }
        //相机获取图片的方法
        @JavascriptInterface
        public void solveInput(String path,String que,String index,String userid){
            // Each call starts with an empty selection list, so previously picked photos are not
            // preselected.
            mPhotoList = new ArrayList<PhotoInfo>();

            uploadpath = path;
            Que = que;
            Index = index;
            Userid = userid;


            // Any null or empty argument is reported through code 8 with the empty_data message.
            // index falls back to "0" when it is the missing one.
            if (uploadpath == null || uploadpath.equals("") || que==null || que.equals("") || index==null || index.equals("") || userid==null || userid.equals("")){
                Message msg = new Message();
                msg.what = 8;
                Bundle bundle = new Bundle();
                bundle.putString("message",getResources().getString(R.string.empty_data));
                if (index==null || index.equals("")){
                    bundle.putString("index","0");
                }else{
                    bundle.putString("index",index);
                }
                msg.setData(bundle);
                mainHandler.sendMessage(msg);
                return;
            }
            ThemeConfig theme =  ThemeConfig.GREEN;
            FunctionConfig.Builder functionConfigBuilder = new FunctionConfig.Builder();
            cn.finalteam.galleryfinal.ImageLoader imageLoader = new GlideImageLoader();
            PauseOnScrollListener pauseOnScrollListener = new GlidePauseOnScrollListener(false, true);
            // Allows up to 8 photos per selection. mutiSelect is fixed to true, so the gallery
            // button always opens multi-select.
            int maxSize = 8;
            functionConfigBuilder.setMutiSelectMaxSize(maxSize);
            boolean mutiSelect = true;
            functionConfigBuilder.setEnableEdit(true);//编辑功能
            functionConfigBuilder.setEnableRotate(true);//旋转功能
            functionConfigBuilder.setRotateReplaceSource(true);//配置选择图片时是否替换原始图片
            functionConfigBuilder.setEnableCamera(true);//显示相机拍照
            functionConfigBuilder.setEnablePreview(true);//显示预览功能
            functionConfigBuilder.setSelected(mPhotoList);//添加过滤集合
            final FunctionConfig functionConfig =  functionConfigBuilder.build();
            // Camera shots are saved under a webviewtest/galleryPicture folder on external
            // storage.
            File folder = new File(Environment.getExternalStorageDirectory().toString()+"/"+"webviewtest"+"/"+"galleryPicture");
            final CoreConfig coreConfig = new CoreConfig.Builder(Webview.this, imageLoader, theme)
                    .setFunctionConfig(functionConfig)
                    .setPauseOnScrollListener(pauseOnScrollListener)
                    .setNoAnimcation(false)
                    .setTakePhotoFolder(folder)
                    .build();
            // GalleryFinal is initialised again with this configuration on every call, before the
            // sheet opens.
            GalleryFinal.init(coreConfig);
            ActionSheet.createBuilder(Webview.this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消(Cancel)")
                    .setOtherButtonTitles("打开相册(Open Gallery)", "拍照(Camera)")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            // Dismissal sends code 9, which calls NativeEmodou.cancel() on the
                            // page.
                            Message msg = new Message();
                            msg.what = 9;
                            mainHandler.sendMessage(msg);
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            // Button 0 opens the gallery and button 1 the camera. Both deliver
                            // results to mOnHanlderResultCallback, under request codes 1001 and
                            // 1000.
                            switch (index) {
                                case 0:
                                    if(mutiSelect){
                                        GalleryFinal.openGalleryMuti(REQUEST_CODE_GALLERY, functionConfig, mOnHanlderResultCallback);
                                    }else{
                                        GalleryFinal.openGallerySingle(REQUEST_CODE_GALLERY, functionConfig, mOnHanlderResultCallback);
                                    }
                                    break;
                                case 1:
                                    GalleryFinal.openCamera(REQUEST_CODE_CAMERA, functionConfig, mOnHanlderResultCallback);
                                    break;
                            }
                        }
                    }).show();

            // The image loader is configured again after the sheet is shown, on every call.
            initImageLoader(Webview.this);

        }

        /*退出登录删除偏好设置文件*/
        @JavascriptInterface
        public void logoutDelete(){
            // Clears the stored entries first and then deletes the backing XML file under the
            // app's shared_prefs directory as well.
            getSharedPreferences(Validate.JM("login"), MODE_PRIVATE).edit().clear().commit();
            File preFile = new File(getApplicationInfo().dataDir + "/shared_prefs", Validate.JM("login") + ".xml");
            if (preFile.exists()) {
                preFile.delete();
                Log.d("logoutDelete","已成功删除"+Validate.JM("login")+".xml");
            }
            else {
                Log.d("logoutDelete","不存在"+Validate.JM("login")+".xml");
            }

        }




        /*登录存储数据*/
        @JavascriptInterface
        public void storeLoginData(String account,String psd){
            SharedPreferences sharedPreferences = getSharedPreferences(Validate.JM("login"), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Log.d("store1",Validate.JM("10000000000"));
            Log.d("store2",Validate.KL(Validate.JM("10000000000")));
            // Keys and values both pass through Validate.JM before storage. loginAutom reads them
            // back with the same Validate.JM keys.
            editor.putString(Validate.JM("account"), Validate.JM(account));
            editor.putString(Validate.JM("psd"), Validate.JM(psd));
            editor.commit();

        }



        /*自动登录*/
        @JavascriptInterface
        public void loginAutom(){
            // Missing entries default to Validate.JM("null"). After Validate.KL, both values are
            // compared with the literal "null", and the form is filled only when neither matches.
            SharedPreferences preferences = getSharedPreferences(Validate.JM("login"), MODE_PRIVATE);
            String account = preferences.getString(Validate.JM("account"), Validate.JM("null"));
            String psd = preferences.getString(Validate.JM("psd"), Validate.JM("null"));
            account = Validate.KL(account);
            psd = Validate.KL(psd);

            if (!account.equals("null") && !psd.equals("null")){

                // JSONObject.quote turns each value into a quoted, escaped JS string literal. The
                // script then fills both fields and calls _login().
                String js = "javascript:{$(\"#account_login\").val(" + JSONObject.quote(account) + ");$(\"#password_login\").val(" + JSONObject.quote(psd) + ");_login();}";
                webView.loadUrl(js);
            }

        }


    }

    /*
    * 从于js方法通信
    * 图片上传失败
    * */
    public void imgUpError(String index,String message){
        // index is inserted bare and message quoted. For example, index "3" and message "fail"
        // give TEST.imgUpError(3,"fail").
        webView.loadUrl("javascript:TEST.imgUpError("+index+","+JSONObject.quote(message)+")");
    }
    /*
    * 从于js方法通信
    * 图片上传成功
    * */
    public void imgUp(String img,String index,String que,String complete){
        Log.d("complete",complete);
        // img and que go in single quotes, and index and complete go in bare. The last photo of a
        // batch gives a call such as NativeEmodou.imgup('a.png','q1',3,1).
        webView.loadUrl("javascript:NativeEmodou.imgup('"+img+"','"+que+"',"+index+","+complete+")");
    }
    /*
    * 图片上传取消回调
    * */
    public void imgCancel(){
        webView.loadUrl("javascript:NativeEmodou.cancel()");
    }

    /*
    * 从于js方法通信
    * 同步播放进度
    * */
    public void mp3CurrentPostion(String currentPostion,String duration,String mark){
        // Each progress tick sends both playerInit with the duration and progressUpdate with the
        // position, both in whole seconds. mark is inserted bare here.
        webView.loadUrl("javascript:Native.playerInit("+duration+","+mark+")");
        webView.loadUrl("javascript:Native.progressUpdate("+currentPostion+","+mark+")");
    }
    /*
    * 从于js方法通信
    * */
    public void mp3Complete(String mark){
        // mark is single-quoted here, unlike in the progress calls.
        webView.loadUrl("javascript:Native.playerEnd('"+mark+"')");
    }

    public void mp3Pause(int currentPosition){
        // Milliseconds become whole seconds; for example, 12345 gives 12.
        webView.loadUrl("javascript:Native.playerPause("+currentPosition/1000+")");
    }
    /*
    * 从于js方法通信
    * */
    public void mp3Error(String errorStr){
        // Reached from code 11, with errorStr inserted bare.
        webView.loadUrl("javascript:SE.playError("+errorStr+")");
    }

    /*
    *  WebView加载时间控制
    * */
    public  class TimeControlTask extends AsyncTask<Integer,Integer,String>{
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            av.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // Waits one second off the main thread. onPostExecute then runs on the main thread
                // to hide the indicator and show the page.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    public void initPush(){
    }

    protected void onResume() {
        // Coming back to the activity cancels any pending second-press window.
        isExit = false;
        super.onResume();
    }

    //返回键：WebView后退并提示再按一次退出
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes back in WebView history only when history exists and on the first key-down of
        // a press. Without history, the default back handling applies and exit() is not reached.
        if ((webView.canGoBack()) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
           webView.goBack();
           // Each handled back press also counts toward the double-press exit. Two presses within
           // two seconds go home and end the process even while history remains.
           exit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public  void exit(){
        if (!isExit) {
            isExit = true;
            SnackBarUtil.showSnackBar(this,getResources().getString(R.string.quitAgain));
            // Code 6 arrives after 2000 ms and clears isExit.
            mainHandler.sendEmptyMessageDelayed(6, 2000);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            // The process is killed after the home screen is launched.
            System.exit(0);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Uri is null when the result is not RESULT_OK or carries no data. The callback is
        // cleared so it is answered only once.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) {
                return;
            }

            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    private static final int FILECHOOSER_RESULTCODE = 1;

    //判断路径是否位于指定目录之内
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            // Both paths are canonicalised so ".." and symlinks resolve first. The trailing
            // separator rejects a sibling that shares a name prefix; for example, base "/sd/a"
            // accepts "/sd/a/x" but not "/sd/ab/x". A path that cannot be resolved counts as
            // outside.
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /*
     * 初始化图片加载器
     *
     * @param context
     */
    private void initImageLoader(Context context) {
        // 配置图片加载器imageloader
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
                context);
        // 线程优先级
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // 内存中不缓存同一图片的多种尺寸
        config.denyCacheImageMultipleSizesInMemory();
        // 硬盘缓存文件名
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 硬盘缓存空间大小/50M
        config.diskCacheSize(50 * 1024 * 1024);
        // 图片队列顺序
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        // 开启打印日志
        config.writeDebugLogs();
        // 初始化配置
        ImageLoader.getInstance().init(config.build());
    }

    /*
    *
    * 获取权限的方法，在回调中处理
    * Android6.0 需要权限管理
    * */
    public void openSdStorage(){
        //权限设置，打开sd卡
        if (ContextCompat.checkSelfPermission(Webview.this,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            permit_openSd = false;
            // The user's answer arrives later in onRequestPermissionsResult; until then
            // permit_openSd stays false.
            ActivityCompat.requestPermissions(Webview.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            //权限允许
            permit_openSd = true;
        }
    }

    /*
    * 录音权限设置
    *
    * */
    public void openAudio(){
        // Same pattern for audio. recordAndEvaluate calls this and continues only if the flag is
        // already true at that moment.
        if (ContextCompat.checkSelfPermission(Webview.this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            //没权限
            permit_recordAudio = false;
            //申请权限
            ActivityCompat.requestPermissions(Webview.this,new String[]{Manifest.permission.RECORD_AUDIO},RECORD_AUDIO_REQUEST_CODE);
        }else{
            permit_recordAudio = true;
        }
    }

    //权限申请的回调函数
    private int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    /**
     * These codes route each permission answer to its branch in onRequestPermissionsResult.
     */
    private int RECORD_AUDIO_REQUEST_CODE = 2;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("permision_Code",""+requestCode);
        for (int i = 0; i < permissions.length; i ++){
            Log.d("permision_Permision",permissions[i]);
        }
        for (int i = 0; i < grantResults.length; i ++){
            Log.d("permision_Grant",""+grantResults[i]);
        }
        Log.d("permision_Yes","0");
        // Only the first grant result is checked, since each request asks for a single permission.
        // An empty result array, as with a cancelled request, counts as denied.
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //权限赋予成功
                permit_openSd = true;

            } else {
                //权限赋予失败
                permit_openSd = false;

            }

        }else if (requestCode == RECORD_AUDIO_REQUEST_CODE){

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //权限赋予成功
                permit_recordAudio = true;
            }else {
                permit_recordAudio = false;
            }
        }

    }


}
