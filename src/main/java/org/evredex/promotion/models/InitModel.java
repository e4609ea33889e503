/*
 * Immutable set of parameters for PromoService.init, created only through Builder. build refuses
 * to create it unless keys, links, activity and delegate are set. keys and links are encrypted
 * strings that PromoService decrypts into maps.
 */
package org.evredex.promotion.models;

import android.app.Activity;

import org.evredex.promotion.callbacks.PromoDelegate;

public class InitModel {
    private String keys;
    private String links;
    private int contentType;
    private Activity activity;

    private PromoDelegate delegate;

    public Activity getActivity() {
        return activity;
    }

    public int getContentType() {
        return contentType;
    }

    public PromoDelegate getDelegate() {
        return delegate;
    }

    public String getKeys() {
        return keys;
    }

    public String getLinks() {
        return links;
    }

    /**
     * Private, so instances can only come from Builder.build, which enforces the required fields.
     */
    private InitModel() {

    }



    public static class Builder {
        private String keys;
        private String links;
        /**
         * Left at 0, which is ContentType.EXTERNAL, when setContentType is never called, because
         * build does not check it.
         */
        private int contentType;
        private Activity activity;

        private PromoDelegate delegate;

        /**
         * Values are copied into a new model, so changing the builder later does not alter models
         * it has already built.
         */
        public InitModel build() throws MissingParametersException {
            if (keys != null && links != null && activity != null && delegate != null) {
                InitModel model = new InitModel();
                model.keys = keys;
                model.links = links;
                model.contentType = contentType;
                model.activity = activity;
                model.delegate = delegate;
                return model;
            }else throw new MissingParametersException();
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setDelegate(PromoDelegate delegate) {
            this.delegate = delegate;
            return this;
        }

        public Builder setKeys(String keys) {
            this.keys = keys;
            return this;
        }

        public Builder setLinks(String links) {
            this.links = links;
            return this;
        }
    }
}
