package com.tortador.mr100.config;

import android.annotation.TargetApi;
import android.media.MediaFormat;

/**
 * An object to hold a 'AVC' (H.264) media format.
 */
@TargetApi(18)
public class AvcFormat{
	/*  1280x720 H.264 video format used to configure the preview decoder. */
	public static final MediaFormat VIDEO_FORMAT = MediaFormat
			.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
}
