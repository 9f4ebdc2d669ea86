/*
 * Classifies URL strings with java.net.URI into home-site pages, payment pages and payment-app
 * schemes. httpsUri is the shared gate for the first two: only https with a host, no user info and
 * the default port passes. Null or unparsable input returns false or null and never throws.
 */
package com.peldano.mobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Decides which URLs stay inside the WebView and which payment app handles an external scheme. */
final class NavigationPolicy {
  static final String HOME = "https://shop-portal.example/";

  private NavigationPolicy() {}

  private static URI httpsUri(String url) {
    if (url == null) return null;
    try {
      URI uri = new URI(url);
      if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
          && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)) return uri;
    } catch (URISyntaxException ignored) {
    }
    return null;
  }

  static boolean isXiYuan(String url) {
    URI uri = httpsUri(url);
    // The host must match exactly, ignoring case; subdomains don't match.
    return uri != null && uri.getHost().equalsIgnoreCase("shop-portal.example");
  }

  static boolean isPaymentPage(String url) {
    URI uri = httpsUri(url);
    if (uri == null) return false;
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    // "pay.alipay.com" matches through the ".alipay.com" suffix, while "xalipay.com" does not,
    // because the leading dot is required.
    for (String domain : new String[] {"xunhupay.com", "tenpay.com", "weixin.qq.com", "alipay.com"})
      if (host.equals(domain) || host.endsWith("." + domain)) return true;
    return false;
  }

  static boolean isInternalPage(String url) {
    return isXiYuan(url) || isPaymentPage(url);
  }

  static String paymentPackage(String url) {
    if (url == null) return null;
    try {
      // Only the scheme is read, so any path or query is accepted; unknown schemes return null.
      String scheme = new URI(url).getScheme();
      if ("weixin".equalsIgnoreCase(scheme)) return "com.tencent.mm";
      if ("alipay".equalsIgnoreCase(scheme) || "alipays".equalsIgnoreCase(scheme)) return "com.eg.android.AlipayGphone";
    } catch (URISyntaxException ignored) {
    }
    return null;
  }
}
