// Stand-in for Audience Network's banner: only declared by the app, never shown.
package com.facebook.ads;

public class AdView {
}
