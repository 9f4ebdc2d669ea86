/*
 * Checks NavigationPolicy's static URL classifiers directly, with no activity: which URLs count as
 * the app's own site, which as payment pages, and which app schemes map to which payment package.
 */
package com.peldano.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationPolicyTest {
  /**
   * Scheme and host match case-insensitively and port 443 may be explicit; plain http, user info,
   * other ports, hosts that only begin with the site's host, unparseable text and null all fail.
   */
  @Test public void siteIsHttpsOnItsOwnHostOnly() {
    assertTrue(NavigationPolicy.isXiYuan("https://shop-portal.example:443/orders"));
    assertTrue(NavigationPolicy.isXiYuan("HTTPS://Shop-Portal.example/"));
    for (String url : new String[] {"http://shop-portal.example/", "https://user@shop-portal.example/",
        "https://shop-portal.example:8443/", "https://shop-portal.example.evil.example/", "not a url", null})
      assertFalse(url, NavigationPolicy.isXiYuan(url));
  }

  /**
   * A payment domain matches exactly or after a dot, so a host that only ends in the same letters
   * fails; http fails, and isInternalPage covers payment hosts as well.
   */
  @Test public void paymentDomainsMatchWholeOrAsDotSuffix() {
    assertTrue(NavigationPolicy.isPaymentPage("https://alipay.com/"));
    assertTrue(NavigationPolicy.isPaymentPage("https://pay.alipay.com/x"));
    assertTrue(NavigationPolicy.isInternalPage("https://wx.tenpay.com/x"));
    assertFalse(NavigationPolicy.isPaymentPage("https://evilalipay.com/"));
    assertFalse(NavigationPolicy.isPaymentPage("http://pay.alipay.com/"));
    assertFalse(NavigationPolicy.isInternalPage("https://other.example/"));
  }

  /**
   * Both alipay schemes give the same package; an https URL or null gives null.
   */
  @Test public void paymentSchemesMapToTheirApps() {
    assertEquals("com.tencent.mm", NavigationPolicy.paymentPackage("weixin://wxpay/bizpayurl"));
    assertEquals("com.eg.android.AlipayGphone", NavigationPolicy.paymentPackage("alipays://platformapi"));
    assertEquals("com.eg.android.AlipayGphone", NavigationPolicy.paymentPackage("alipay://platformapi"));
    assertNull(NavigationPolicy.paymentPackage("https://alipay.com/"));
    assertNull(NavigationPolicy.paymentPackage(null));
  }
}
