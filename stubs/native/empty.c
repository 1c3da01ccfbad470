/* Stand-in for an outside native library that H264Activity loads (the FFmpeg libraries avutil, swscale,
 * swresample, avcodec, avformat, avfilter, the C++ runtime gnustl_shared and live555). The app calls none of
 * their functions from Java, so each is an empty library that only has to load. */
