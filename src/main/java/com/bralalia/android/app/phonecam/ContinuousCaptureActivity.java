package com.bralalia.android.app.phonecam;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.bralalia.android.app.AppSettings;
import com.bralalia.android.app.DatabaseHelper;
import com.bralalia.android.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * PhoneCam: turns the phone into a replay camera. It shows the back camera's preview and records
 * it all the time (video only, no sound). Each press of the capture control keeps what was
 * recorded since the previous press as a clip of the Action Gallery, i.e. an mp4 plus a JPEG
 * thumbnail in getExternalFilesDir(null) and a row through DatabaseHelper.insertPhoneCamClip, and
 * recording carries on into the next clip. What is being recorded when the screen is left is
 * dropped.
 */
public class ContinuousCaptureActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = ContinuousCaptureActivity.class.getSimpleName();

    /**
     * The recorder always writes to this file; a capture renames it to a numbered clip name.
     */
    private static final String RECORDING_FILENAME = "PhoneCam_recording.mp4";
    /**
     * Clips are named PhoneCam_<n>.mp4 and PhoneCam_<n>.jpg, n from AppSettings.incPhoneCamCount.
     */
    private static final String CLIP_FILENAME_PREFIX = "PhoneCam_";
    private static final String VIDEO_EXT = ".mp4";
    private static final String THUMB_EXT = ".jpg";

    private static final int THUMB_WIDTH = 320;
    private static final int THUMB_JPEG_QUALITY = 85;

    // Video settings for a camera without a camcorder profile: VGA H.264 at 30 fps
    private static final int DEFAULT_VIDEO_WIDTH = 640;
    private static final int DEFAULT_VIDEO_HEIGHT = 480;
    private static final int DEFAULT_VIDEO_FRAME_RATE = 30;
    private static final int DEFAULT_VIDEO_BIT_RATE = 2000000;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Set between surfaceCreated and surfaceDestroyed; the preview can only start in between.
     */
    private boolean mSurfaceReady;
    private Button mCaptureButton;

    private File mClipFolder;

    private Camera mCamera;
    private int mCameraId;
    /**
     * Clockwise rotation in degrees, applied to both the preview and the recorded video.
     */
    private int mOrientation;
    private int mPreviewWidth;
    private int mPreviewHeight;

    /**
     * Not null only while recording.
     */
    private MediaRecorder mMediaRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Turning the phone would restart the activity and drop the clip being recorded, so the
        // screen stays in landscape, the usual shape for sports video.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_continuous_capture);

        mSurfaceView = (SurfaceView) findViewById(R.id.sv_camera_preview);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);

        mCaptureButton = (Button) findViewById(R.id.btn_capture);
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });
        mCaptureButton.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getExternalFilesDir returns null when shared storage is not available.
        mClipFolder = getExternalFilesDir(null);
        if (mClipFolder == null) {
            Toast.makeText(this, R.string.error_cannot_access_storage, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (!openCamera()) {
            Toast.makeText(this, R.string.toast_phone_cam_no_camera, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // When the surface outlived the pause, surfaceCreated is not called again.
        if (mSurfaceReady) {
            startPreviewAndRecording();
        }
    }

    /**
     * The clip being recorded is dropped; only captured clips are kept.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaRecorder != null) {
            releaseRecorder();
            new File(mClipFolder, RECORDING_FILENAME).delete();
        }
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        mSurfaceReady = true;
        if (mCamera != null && mMediaRecorder == null) {
            startPreviewAndRecording();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Comes after onPause, which has already let go of the camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        mSurfaceReady = false;
    }

    /**
     * Opens the first back-facing camera and sets it up for video. Returns false if there is none
     * or it cannot be opened, e.g. because another app holds it.
     */
    private boolean openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        mCameraId = -1;
        for (int id = 0; id < Camera.getNumberOfCameras(); ++id) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraId = id;
                break;
            }
        }
        if (mCameraId < 0) {
            Log.d(TAG, "No back-facing camera");
            return false;
        }

        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot open camera " + mCameraId, e);
            return false;
        }

        mOrientation = getCameraOrientation(info);
        mCamera.setDisplayOrientation(mOrientation);

        Camera.Parameters params = mCamera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // Camcorder apps should not preview larger than this size. Null when the camera does not
        // tell video sizes apart from preview sizes.
        Camera.Size preferredSize = params.getPreferredPreviewSizeForVideo();
        if (preferredSize != null) {
            params.setPreviewSize(preferredSize.width, preferredSize.height);
        }
        mCamera.setParameters(params);

        Camera.Size previewSize = params.getPreviewSize();
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;
        return true;
    }

    /**
     * The clockwise rotation that turns the back camera's image upright on the current display.
     */
    private int getCameraOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreviewAndRecording() {
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch (IOException e) {
            Log.e(TAG, "Cannot show the preview", e);
            stopWithMessage(R.string.toast_phone_cam_no_camera);
            return;
        }
        mCamera.startPreview();
        fitPreviewToScreen();

        if (!startRecording()) {
            stopWithMessage(R.string.toast_phone_cam_no_camera);
        }
    }

    /**
     * Sizes the preview to the camera image's shape, as large as fits, so it is not stretched.
     */
    private void fitPreviewToScreen() {
        View parent = (View) mSurfaceView.getParent();
        int maxWidth = parent.getWidth();
        int maxHeight = parent.getHeight();
        if (maxWidth == 0 || maxHeight == 0 || mPreviewWidth == 0 || mPreviewHeight == 0) {
            return;
        }

        // The preview size is in the camera's own orientation.
        boolean turned = (mOrientation == 90 || mOrientation == 270);
        int imageWidth = turned ? mPreviewHeight : mPreviewWidth;
        int imageHeight = turned ? mPreviewWidth : mPreviewHeight;

        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        if (maxWidth * imageHeight > maxHeight * imageWidth) {
            lp.width = maxHeight * imageWidth / imageHeight;
            lp.height = maxHeight;
        } else {
            lp.width = maxWidth;
            lp.height = maxWidth * imageHeight / imageWidth;
        }
        mSurfaceView.setLayoutParams(lp);
    }

    /**
     * Starts recording the camera into RECORDING_FILENAME. Returns false if the recorder could not
     * be set up, which leaves the camera locked to this activity again.
     */
    private boolean startRecording() {
        File recording = new File(mClipFolder, RECORDING_FILENAME);

        // 720p keeps clips a sensible size to share and upload; QUALITY_HIGH otherwise. Only the
        // video half of the profile is used, since setProfile would also set up sound, which
        // needs an audio source and the RECORD_AUDIO permission.
        int quality = CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_720P)
                ? CamcorderProfile.QUALITY_720P : CamcorderProfile.QUALITY_HIGH;
        CamcorderProfile profile = CamcorderProfile.hasProfile(mCameraId, quality)
                ? CamcorderProfile.get(mCameraId, quality) : null;

        try {
            // The recorder takes the camera over until it is released.
            mCamera.unlock();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (profile != null) {
                mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
                mMediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
                mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
                mMediaRecorder.setVideoEncoder(profile.videoCodec);
            } else {
                mMediaRecorder.setVideoFrameRate(DEFAULT_VIDEO_FRAME_RATE);
                mMediaRecorder.setVideoSize(DEFAULT_VIDEO_WIDTH, DEFAULT_VIDEO_HEIGHT);
                mMediaRecorder.setVideoEncodingBitRate(DEFAULT_VIDEO_BIT_RATE);
                mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            }
            mMediaRecorder.setOutputFile(recording.getPath());
            mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
            mMediaRecorder.setOrientationHint(mOrientation);

            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot start recording", e);
            releaseRecorder();
            return false;
        }

        Log.d(TAG, "Recording to " + recording.getPath());
        mCaptureButton.setEnabled(true);
        return true;
    }

    /**
     * Stops the recording. Returns false if nothing usable was recorded: stop() throws when no
     * frame was written yet, e.g. on a capture right after the previous one.
     */
    private boolean stopRecording() {
        boolean stopped = false;
        try {
            mMediaRecorder.stop();
            stopped = true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Nothing recorded", e);
        }
        releaseRecorder();
        return stopped;
    }

    /**
     * Releases the recorder and gives the camera back to this activity.
     */
    private void releaseRecorder() {
        mCaptureButton.setEnabled(false);
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The capture control: keeps the clip recorded so far and starts the next one. The clip is
     * entered in the database only once its file is complete.
     */
    private void capture() {
        if (mMediaRecorder == null) {
            return;
        }

        File recording = new File(mClipFolder, RECORDING_FILENAME);
        String clipName = null;
        if (stopRecording() && recording.length() > 0) {
            clipName = CLIP_FILENAME_PREFIX + AppSettings.incPhoneCamCount(this);
            if (!recording.renameTo(new File(mClipFolder, clipName + VIDEO_EXT))) {
                Log.e(TAG, "Cannot rename " + recording.getPath());
                clipName = null;
            }
        }

        // Recording carries on straight away, so as little as possible is missed. The new
        // recording overwrites a recording file that could not be kept.
        if (!startRecording()) {
            stopWithMessage(R.string.toast_phone_cam_no_camera);
        }

        if (clipName != null) {
            saveClip(clipName);
            Toast.makeText(this, R.string.toast_phone_cam_clip_saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.toast_phone_cam_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the thumbnail of the finished video clipName.mp4 as clipName.jpg and enters the clip
     * in the database, which puts it in the Action Gallery.
     */
    private void saveClip(String clipName) {
        File videoFile = new File(mClipFolder, clipName + VIDEO_EXT);
        File thumbFile = new File(mClipFolder, clipName + THUMB_EXT);

        Bitmap thumbnail = createThumbnail(videoFile);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumbFile);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, THUMB_JPEG_QUALITY, out);
        } catch (IOException e) {
            // The gallery shows its placeholder for a missing thumbnail, so the clip is kept.
            Log.e(TAG, "Cannot write " + thumbFile.getPath(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close " + thumbFile.getPath(), e);
                }
            }
        }
        thumbnail.recycle();

        // The size column is an int; a clip of 2 GB or more would otherwise wrap round.
        int fileLength = (int) Math.min(videoFile.length(), Integer.MAX_VALUE);
        DatabaseHelper.get(getApplicationContext()).insertPhoneCamClip(videoFile.getName(), thumbFile.getName(), fileLength);
        Log.d(TAG, "Saved clip " + videoFile.getName() + ", " + fileLength + " bytes");
    }

    /**
     * A frame of the video, scaled to THUMB_WIDTH. When no frame can be had, a black image with
     * the preview's shape stands in, so every clip has a thumbnail file.
     */
    private Bitmap createThumbnail(File videoFile) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoFile.getPath());
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Log.w(TAG, "No frame from " + videoFile.getPath(), e);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "Cannot release the retriever", e);
            }
        }

        if (frame == null) {
            int height = (mPreviewWidth > 0) ? THUMB_WIDTH * mPreviewHeight / mPreviewWidth : THUMB_WIDTH * 3 / 4;
            Bitmap blank = Bitmap.createBitmap(THUMB_WIDTH, Math.max(height, 1), Bitmap.Config.ARGB_8888);
            blank.eraseColor(Color.BLACK);
            return blank;
        }

        int height = Math.max(THUMB_WIDTH * frame.getHeight() / frame.getWidth(), 1);
        Bitmap thumbnail = Bitmap.createScaledBitmap(frame, THUMB_WIDTH, height, true);
        if (thumbnail != frame) {
            frame.recycle();
        }
        return thumbnail;
    }

    /**
     * Lets go of the camera and closes the screen, for when recording cannot go on.
     */
    private void stopWithMessage(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        releaseRecorder();
        releaseCamera();
        finish();
    }
}
