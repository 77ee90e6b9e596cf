/*
 * Binds a StreamPublish to a list position and the Android View showing it.
 */
package tv.allevik.omnideo.DTO;

import android.view.View;

public class StreamPublishHolder {
public StreamPublish Data;
public int Index;
public View Layout;
}
