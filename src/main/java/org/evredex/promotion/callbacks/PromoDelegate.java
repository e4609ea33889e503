package org.evredex.promotion.callbacks;

/**
 * Host's outcome callback: content opened, content setup failed, or no network.
 */
public interface PromoDelegate {
    void onContentSuccess();

    void onContentError();

    void onNetworkError();
}
