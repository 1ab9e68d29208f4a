// Stand-in for the push service's SDK (not served): the callback that register() answers.
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String s, String s1);
}
