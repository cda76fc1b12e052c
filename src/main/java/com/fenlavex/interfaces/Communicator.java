/*
 * Only method signatures; the launcher classes supply system methods with these same names and
 * arguments.
 */
package com.fenlavex.interfaces;

/**
 * Platform bridge for system services, ads, billing and analytics, implemented outside the shared
 * game code. Every call comes from the GL thread.
 */
public interface Communicator {

    // System
    String getLanguage();

    /**
     * The Android SDK level on Android; the desktop returns 0.
     */
    int getAPI();

    void requestPermissions();

    void requestPermissionStorage();

    void requestPermissionMicrophone();

    void share(String title, String subject, String text, String imagePath);

    /**
     * minutes counts from the call. On Android a later call with the same id replaces the pending
     * notification.
     */
    void setNotification(String title, String text, int minutes, int id);

    /**
     * Takes no id: it cancels every pending notification the implementation keeps track of.
     */
    void cancelNotification();

    void openURL(String url);

    void showToast(String message, boolean longDuration);

    void setOrientation(boolean portrait);

    // Ads
    void postConstruct(boolean removedAds);

    void showBanners(boolean show);

    void checkBannerObedience();

    void showInterstitial();

    void showRewardedVideo();

    // Billing
    void purchaseItem(String productId);

    String[] getListingDetails();

    // Analytics
    void sendAnalyticsData(String category, String value);
}
