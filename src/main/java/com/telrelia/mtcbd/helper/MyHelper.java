package com.telrelia.mtcbd.helper;

public interface MyHelper {
    void webLoadUrl(String url);
    void webGoBack();

    void errorLoading();

    void finishLoading();
    void loading();
}
