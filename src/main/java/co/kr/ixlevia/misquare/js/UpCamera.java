/*
 * Runs a full-screen photo capture with the legacy Camera API. The surface callback opens the
 * camera when the preview surface exists, picks preview and picture sizes and starts the preview
 * when the surface changes, and releases the camera when the surface goes away. Pressing the
 * shutter button runs autofocus; only a successful focus takes the picture. The picture callback
 * decodes the JPEG bytes, rotates them 90 degrees, saves a PNG to Lib.getPath(), releases the
 * camera and finishes with RESULT_OK. cameraClose is shared by back-press, surface teardown and
 * the end of capture.
 */
package co.kr.ixlevia.misquare.js;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class UpCamera extends Activity 
{
	private String TAG = "UpCamera";
	
    /**
     * Null whenever no camera is open; cameraClose always nulls it, and the shutter and preview
     * code check it before use.
     */
    private Camera mCamera;
    private SurfaceView surfaceView;
    private SurfaceHolder mHolder;
    private Button btnShut;
    /**
     * BitmapFactory treats an inSampleSize below 1 as 1, so the picture is decoded at full size.
     */
    private static final int IN_SAMPLE_SIZE = 0;
    
    /**
     * Becomes true once takePicture is issued and is never reset, since the activity finishes
     * after the picture arrives.
     */
    private boolean bProgress;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.up_camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);	//capture (X)
        
        cameraClose();
        initWidget();
        initListener();
        
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //풀 스크린으로 실행
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void cameraClose()
    {
    	// Each step has its own try, so a failing stopPreview still lets release run and the field
    	// still gets cleared.
    	if(mCamera != null)
    	{
    		try 
    		{
    			mCamera.stopPreview();
			} 
    		catch(Exception e)
    		{					
    			Lib.WriteLog(TAG, "cameraClose|catch1:" + e.toString());
			}
    		
    		try
    		{
                mCamera.release();
    		} 
    		catch(Exception e)
    		{
    			Lib.WriteLog(TAG, "cameraClose|catch2:" + e.toString());
    		}
    		
    		try
    		{
    			mCamera = null;
    		} 
    		catch(Exception e)
    		{
    			Lib.WriteLog(TAG, "cameraClose|catch3:" + e.toString());
    		}
    	}
    }
    
    @Override
    public void onBackPressed()
    {
    	cameraClose();
    	
    	super.onBackPressed();
    }
    
    private void initWidget()
    {
        surfaceView = (SurfaceView)findViewById(R.id.preview_view);
        btnShut = (Button)findViewById(R.id.btnShut);
    }
    
    private void initListener() 
    {
        btnShut.setOnClickListener(mButtonShutListener);
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(mSurfaceListener);
        // Older platforms need this type for camera preview surfaces; newer ones set it
        // themselves.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    private View.OnClickListener mButtonShutListener = new View.OnClickListener() 
    {    	
		@Override
		public void onClick(View v) 
		{
			// Ignores presses while no camera is open or a capture is already underway.
			if(mCamera != null && bProgress == false)
			{
				mCamera.autoFocus(myAutoFocusCallback);
			}
		}
    };
    
    //Autofocus callback
    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback()
    {
		@Override
		public void onAutoFocus(boolean success, Camera camera)
		{				
			// A failed focus takes no picture; the user has to press the shutter again.
			if(success == true)
			{
				camera.takePicture(mShutterListener, null, mPicutureListener);
				bProgress = true;
			}
		}
    	
    };
    
    private Camera.ShutterCallback mShutterListener = new Camera.ShutterCallback() 
    {    	
		@Override
		public void onShutter()
		{	
		}
	};
	
    private Camera.PictureCallback mPicutureListener = new Camera.PictureCallback() 
    {			
		@Override
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			Bitmap bm=null;
			if (data != null)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.outHeight = 480;
				options.outWidth = 800;
				options.inSampleSize = IN_SAMPLE_SIZE;
				bm = BitmapFactory.decodeByteArray(data, 0, data.length,options);
				// Rotates by the same 90 degrees used for the preview display, so the saved image
				// matches what was shown.
				Bitmap rotateBitmap = rotate(bm,90);
				savePng(rotateBitmap);
				// The camera is released before finishing; surfaceDestroyed calling cameraClose
				// again then does nothing.
				cameraClose();
				
				setResult(Activity.RESULT_OK);
				UpCamera.this.finish();
			}
		}
    };	
    
    private SurfaceHolder.Callback mSurfaceListener = new SurfaceHolder.Callback() 
    {	
		@Override
		public void surfaceCreated(SurfaceHolder holder) 
		{
            // The no-argument open() gives the first back-facing camera.
            mCamera = Camera.open();        
            
            mCamera.setDisplayOrientation(90);
            try 
            {
                mCamera.setPreviewDisplay(holder);                
            } 
            catch (IOException e) 
            {
            	Lib.WriteLog(TAG, "mSurfaceListener| surfaceCreated| catch:" + e.toString());
                // After a failure the camera is released, so surfaceChanged sees null, its
                // parameter call throws and is logged, and the preview is not started.
                cameraClose();
            }				
		}
				
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) 
		{			
			cameraClose();
		}
				
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) 
		{				
			try
			{
				Camera.Parameters params = mCamera.getParameters();				
				
				List<Camera.Size> pvSizes = params.getSupportedPreviewSizes();
				List<Camera.Size> pcSizes = params.getSupportedPictureSizes();				
				
				// Pick the first size whose width (or else height) is at most 480
				int nPvIdx = 0, nPvMax = 480;
		    	for(int i = 0; i < pvSizes.size(); i++)
		    	{
		    		if(pvSizes.get(i).width <= nPvMax)
		    		{
		    			nPvIdx = i;
		    			break;
		    		}
		    	}
		    	if(nPvIdx == 0)
		    	{
			    	for(int i = 0; i < pvSizes.size(); i++)
			    	{
			    		if(pvSizes.get(i).height <= nPvMax)
			    		{
			    			nPvIdx = i;
			    			break;
			    		}
			    	}		    		
		    	}
		    	
		    	// Picture sizes are chosen independently by the same 480 rule.
		    	int nPcIdx = 0, nPcMax = 480;
		    	for(int i = 0; i < pcSizes.size(); i++)
		    	{
		    		if(pcSizes.get(i).width <= nPcMax)
		    		{
		    			nPcIdx = i;
		    			break;
		    		}
		    	}
		    	if(nPcIdx == 0)
		    	{
			    	for(int i = 0; i < pcSizes.size(); i++)
			    	{
			    		if(pcSizes.get(i).height <= nPcMax)
			    		{
			    			nPcIdx = i;
			    			break;
			    		}
			    	}
		    	}
		    	
				params.setPreviewSize(pvSizes.get(nPvIdx).width, pvSizes.get(nPvIdx).height);				
				params.setPictureSize(pcSizes.get(nPcIdx).width, pcSizes.get(nPcIdx).height);
				
				// If the camera rejects these values, the exception is logged and the preview
				// still starts with the previous parameters.
				mCamera.setParameters(params);
			}			
			catch(Exception e)
			{
				Lib.WriteLog(TAG, "mSurfaceListener| surfaceChanged| catch:" + e.toString());
				e.printStackTrace();
			}
            if (mCamera != null) mCamera.startPreview();
            
		}
    };
    
	private void savePng(Bitmap bitmap)
	{
		// Lib.getPath gives the output file path, which is overwritten on every capture.
		String m_Path = Lib.getPath();				
		try
		{
			try (FileOutputStream fos = new FileOutputStream(m_Path))
			{
				// PNG is lossless, so the quality value 80 is ignored by the compressor.
				bitmap.compress( CompressFormat.PNG, 80, fos);
			}
		}
		catch(Exception e)
		{
			Lib.WriteLog(TAG, "savePng|catch:" + e.toString());			
		}
	}
	
	public Bitmap rotate(Bitmap source, int angle)
	{
		// With angle 0 or a null bitmap, the input is returned unchanged.
		if(angle != 0 && source != null)
		{
			Matrix matrix = new Matrix();
			// Rotating about the centre with filtering; createBitmap sizes the result to the
			// rotated bounds, so 640x480 becomes 480x640.
			matrix.setRotate(angle, (float)source.getWidth() / 2, (float)source.getHeight() / 2);
		
			try
			{
				Bitmap rotatebitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
				// createBitmap can return the source itself, so the source is recycled only when a
				// new bitmap was made.
				if(source != rotatebitmap)
				{
					source.recycle();
					source = rotatebitmap;					
				}
			} 			
			catch (OutOfMemoryError e)
			{
				// On running out of memory, the unrotated source is returned.
				Lib.WriteLog(TAG, "rotate| catch:" + e.toString());
			}
		}
		
		return source;
	}
}
