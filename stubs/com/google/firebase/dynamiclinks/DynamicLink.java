// Stand-in for Firebase Dynamic Links' DynamicLink, its Builder and AndroidParameters: the long
// link is <domain prefix>?link=<encoded deep link>&apn=<package>.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Only the link, domain prefix and Android package are kept; the library's other parameters, such
 * as iOS or social tags, have no setters here.
 */
public class DynamicLink {
    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            String uri = domainUriPrefix + "?link=" + Uri.encode(link.toString());
            if (androidParameters != null) {
                uri += "&apn=" + Uri.encode(androidParameters.packageName);
            }
            return new DynamicLink(Uri.parse(uri));
        }
    }

    public static class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }
}
