package com.example.be.bewebview;

/**
 * Type of Webview's (unused) chosen-photo list adapter field.
 */
public class ChoosePhotoListAdapter {
}
