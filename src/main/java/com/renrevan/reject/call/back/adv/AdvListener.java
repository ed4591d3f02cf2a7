package com.renrevan.reject.call.back.adv;

/**
 * Told by AdvTypeChanger, on its background thread, whether the own ad loaded.
 */
public interface AdvListener {
    void onAdvLoaded(String title, String url, String packageName);

    void onAdvFailed();
}
