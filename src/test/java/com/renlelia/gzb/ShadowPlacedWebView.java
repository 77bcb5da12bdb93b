package com.renlelia.gzb;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the device's web view engine where it places the view: WebView hands its frame to
 * the engine, which on a device places it as any view; the host's engine (an empty proxy) drops it,
 * leaving every web view 0x0. Everything else is Robolectric's ShadowWebView.
 */
@Implements(WebView.class)
public class ShadowPlacedWebView extends ShadowWebView {
    @RealObject
    private WebView realWebView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return Shadow.directlyOn(realWebView, View.class, "setFrame", ClassParameter.from(int.class, left),
                ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
    }
}
