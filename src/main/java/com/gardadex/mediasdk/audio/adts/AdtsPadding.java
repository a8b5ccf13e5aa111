/*
 * Empty class with no fields or methods.
 */
package com.gardadex.mediasdk.audio.adts;

public class AdtsPadding {

}
