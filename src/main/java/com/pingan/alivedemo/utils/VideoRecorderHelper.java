/*
 * Records NV21 camera frames into an H.264 MP4 file on a background thread. prepareAndStart starts
 * a HandlerThread and builds a VideoRecorderHandler on its looper, whose constructor sets up the
 * encoder and muxer. sendYuvData posts each frame as message code 100, which the handler converts
 * to NV12, feeds to the encoder, and drains into the muxer. quitSafely posts code 200, which stops
 * and releases both, then lets the thread end once queued messages are handled.
 */
package com.pingan.alivedemo.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

public class VideoRecorderHelper {
    private HandlerThread videoRecordHandlerThread;
    private VideoRecorderHandler videoRecorderHandler;

    /**
     * Call this before sendYuvData or quitSafely, which do nothing until then. Encoder and muxer
     * setup runs on the calling thread because it happens in the handler constructor; frame
     * handling later runs on the new thread.
     */
    public void prepareAndStart(File mp4Path) {
        videoRecordHandlerThread = new HandlerThread("VideoRecordThread");
        videoRecordHandlerThread.start();
        videoRecorderHandler = new VideoRecorderHandler(videoRecordHandlerThread.getLooper(), mp4Path);
    }

    public void sendYuvData(byte[] data) {
        if (videoRecorderHandler != null) {
            videoRecorderHandler.sendYuvMessage(data);
        }
    }

    /**
     * The stop message is posted before the looper quits because quitSafely still delivers
     * messages already queued. Pending frames are therefore encoded first, and then code 200
     * releases the codec and muxer; reversing the order would drop the stop message.
     */
    public void quitSafely() {
        if (videoRecorderHandler != null) {
            videoRecorderHandler.sendQuitMessage();
        }
        if (videoRecordHandlerThread != null) {
            videoRecordHandlerThread.quitSafely();
        }
    }

    /**
     * After construction, the encoder and muxer are touched only in handleMessage on the looper
     * thread. Input frames must be 640x480.
     */
    public class VideoRecorderHandler extends Handler {
        private final static String TAG = "VideoRecorderHandler";
        private final static int WIDTH = 640;
        private final static int HEIGHT = 480;
        private MediaCodec mediaCodec;
        private MediaMuxer mediaMuxer;
        private String videoFilePath;// 本地路径
        private long nanoTime; // 开始录像时当前系统时间，计算机器启动后开始到当前的时间
        /**
         * Stays -1 until the encoder reports its output format and the muxer accepts the track;
         * while it is negative, encoded samples are released without being written.
         */
        private int videoTrack = -1;

        public VideoRecorderHandler(Looper looper, File mp4Path) {
            super(looper);

            videoFilePath = mp4Path.getAbsolutePath();

            // A path with no ".mp4" anywhere gets it appended to the path as given, e.g.
            // "rec/clip" becomes "rec/clip.mp4", while "clip.mp4.tmp" is kept unchanged.
            if (videoFilePath.lastIndexOf(".mp4") == -1) {
                videoFilePath = mp4Path + ".mp4";
            }

            File file = new File(videoFilePath);

            // MediaMuxer opens the file in init, so the parent directory has to exist first.
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            init();
        }

        private void init() {
            // 创建视频格式
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
            // 设置YUV的颜色格式
            mediaFormat
                    .setInteger(
                            MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1536000);
            // With 30 frames per second, a key-frame interval of 1 second asks for a key frame
            // about every 30 frames.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            try {
                // 创建编码器
                mediaCodec = MediaCodec.createEncoderByType("video/avc");
                mediaCodec.configure(mediaFormat, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                mediaCodec.start();
                mediaMuxer = new MediaMuxer(videoFilePath,
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            } catch (Exception e) {
                // Failure is only logged, and the fields left null make stopRecordVideo skip their
                // release.
                Log.e(TAG, "video record init error:" + e.getMessage());
            }
            // Reference point for presentation timestamps, which are measured from here in
            // microseconds.
            nanoTime = System.nanoTime();
        }

        public void sendYuvMessage(byte[] data) {
            Message msg = Message.obtain();
            msg.obj = data;
            msg.what = 100;
            sendMessage(msg);
        }

        public void sendQuitMessage() {
            sendEmptyMessage(200);
        }

        private void stopRecordVideo() {
            if (null != mediaMuxer) {
                // The muxer started only once the encoder gave its format and the track was added.
                if (videoTrack >= 0) {
                    mediaMuxer.stop();
                }
                mediaMuxer.release();
            }

            if (null != mediaCodec) {
                // 停止编码器并释放资源
                mediaCodec.stop();
                mediaCodec.release();
            }
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 100) {
                byte[] data = (byte[]) msg.obj;
                // Without an encoder, from a failed init, frames are dropped.
                if (data == null || mediaCodec == null) return;

                // A 640x480 NV12 frame is 307200 luma bytes plus 153600 interleaved chroma bytes,
                // 460800 in all.
                byte[] nv12Frame = new byte[460800];
                NV21ToNV12(data, nv12Frame, WIDTH, HEIGHT);

                // A zero timeout makes each dequeue return at once, so if no input buffer is free
                // this frame is skipped rather than awaited.
                int TIMEOUT_US = 0;

                ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
                int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    inputBuffer.put(nv12Frame);
                    // Nanoseconds since init become microseconds, e.g. 33,000,000 ns later gives
                    // 33000.
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0,
                            nv12Frame.length,
                            (System.nanoTime() - nanoTime) / 1000, 0);
                }

                // 获取输出的数据
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputBufferIndex = mediaCodec
                        .dequeueOutputBuffer(bufferInfo, TIMEOUT_US);

                // The muxer is started here because writeSampleData needs a started muxer with a
                // track. On the call that returns this format code, the index is negative, so the
                // drain loop below does not run.
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && mediaMuxer != null) {
                    videoTrack = mediaMuxer.addTrack(mediaCodec.getOutputFormat());
                    if (videoTrack >= 0) {
                        mediaMuxer.start();
                    }
                }


                // Each output buffer ready now is drained and handed back to the codec whether
                // written or not; unreleased buffers would leave the encoder without output space.
                while (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                    if (videoTrack >= 0 && mediaMuxer != null) {
                        mediaMuxer.writeSampleData(videoTrack, outputBuffer, bufferInfo);
                    }
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo,
                            TIMEOUT_US);
                }
            } else if (msg.what == 200) {
                stopRecordVideo();
                Log.i(TAG, "video recorder handler quit.");
            }
        }

        // 转换函数
        private void NV21ToNV12(byte[] nv21, byte[] nv12, int width, int height) {
            if (nv21 == null || nv12 == null)
                return;
            // The luma plane, width*height bytes, has the same layout in NV21 and NV12.
            int framesize = width * height;
            System.arraycopy(nv21, 0, nv12, 0, framesize);
            int i = 0;
            for (i = 0; i < framesize; i++) {
                nv12[i] = nv21[i];
            }
            // NV21 stores chroma as V,U pairs and NV12 as U,V pairs, so each pair is swapped:
            // nv21[framesize]=V0 goes to nv12[framesize+1] and nv21[framesize+1]=U0 to
            // nv12[framesize]. framesize/2, 153600 bytes at 640x480, covers the whole chroma
            // plane.
            for (i = 0; i < framesize / 2; i += 2) {
                nv12[framesize + i + 1] = nv21[i + framesize];
            }
            for (i = 0; i < framesize / 2; i += 2) {
                nv12[framesize + i] = nv21[i + framesize + 1];
            }
        }
    }
}
