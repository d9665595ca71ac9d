/*
 * Runs a step-by-step viewer driven by the JSON asset jms/<sJson extra>. Each element of its
 * results array describes one step: a model (obj, mtl, objbl), an image, a related image (xgimg),
 * up to five lijian entries and two optional bj entries. onCreate parses the file with IniJson,
 * clamps the starting step and stacks an inflated control overlay over a GLSurfaceView with a jPCT
 * renderer; ProNetBuzhou then fills the overlay for the current step. Each step change reruns
 * ProNetBuzhou and then either shows the related image (iG3dPic 1) or starts MyAsyncTaskToOne to
 * load the step's model off the UI thread. The UI and GL threads share cube, world and cam under
 * sceneLock, and touch input reaches the render thread through touchTurn and touchTurnUp.
 */
package com.pritemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.threed.jpct.Camera;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Light;
import com.threed.jpct.Loader;
import com.threed.jpct.Logger;
import com.threed.jpct.Object3D;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;
import com.threed.jpct.util.MemoryHelper;
import com.pritemex.center.Encode;
import com.pritemex.center.SysConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in instance fields so that copy() can move a built scene from a previous
 * instance into a new one.
 */
public class DjscActivity extends Activity {

	private View bottom;
	private TextView txtView_Lj1;  //零件
	private TextView txtView_Lj2;
	private TextView txtView_Lj3;
	private TextView txtView_Lj4;
	private TextView txtView_Lj5;
	
	private ImageView imgView_Lj1;  //零件
	private ImageView imgView_Lj2;
	private ImageView imgView_Lj3;
	private ImageView imgView_Lj4;
	private ImageView imgView_Lj5;
	
	private ImageView imgView_Bj;  //部件
	private TextView txtView_Bj;
	
	
	private ImageView imgView_BJ1;
	private TextView txtView_BJ1;
	private ImageView imgView_BJ2;
	private TextView txtView_BJ2;
	
	private ImageView imgView_JM;
	private ImageView imgView_Load;
	
	private Button imgView_QieHuan2d3d;
	
	private ProgressDialog progressDialog;
	
	private SeekBar seekBar_Pro;
	private TextView txtView_SbPro;  //进度条显示文字
	
	private Button nextButton;
	private Button peroButton;
	
	private GLSurfaceView mGLView;
	private MyRenderer renderer = null;
	private FrameBuffer fb = null;
	private World world = null;
	/**
	 * Colour the render thread clears the frame buffer to before every frame.
	 */
	private RGBColor back = new RGBColor(200, 225, 255);
	/**
	 * Pending rotations written by onTouchEvent (and by clubLoadObj for the initial tilt);
	 * onDrawFrame applies each once and then zeroes it.
	 */
	private float touchTurn = 0;
	private float touchTurnUp = 0;
	/**
	 * -1 means no finger is down; ACTION_DOWN sets the start point and ACTION_UP restores -1.
	 */
	private float xpos = -1;
	private float ypos = -1;
	/**
	 * Last measured two-finger distance; it starts at 0, so the first pinch move always counts as
	 * spreading.
	 */
	private float baseValue=0;  //缩放参数
	/**
	 * Current zoom factor, stepped by 0.2 per pinch move and reset to 1 whenever clubLoadObj
	 * installs a model.
	 */
	private float baseValueTotal = 1;  //缩放百分比
	/**
	 * Model currently in the world; replaced after each MyAsyncTaskToOne load and cleared when the
	 * step or view mode changes.
	 */
	private Object3D cube = null;
	/**
	 * Neighbouring-step models written by MyAsyncTask.
	 */
	private Object3D cubePero = null;
	private Object3D cubeNext = null;
	/**
	 * Result of the latest MyAsyncTaskToOne load; it stays null when the load throws before the
	 * assignment, and onPostExecute then installs nothing.
	 */
	private Object3D cubeFirst = null;
	private int fps = 0;
	private Camera cam;
	// Held by the UI thread and the GL render thread while either changes or draws cube, world or cam.
	private Object sceneLock = new Object();
	private Light sun = null;
	private Light moon = null;
	
	private String SJsonName;
	private String sSCBZ;
	/**
	 * Step count from IniJson and the current 1-based step, which indexes the per-step arrays as
	 * iGSeekBarPro-1.
	 */
	private int iGBuzhouSl=0;
	private int iGSeekBarPro=0;
	/**
	 * 0 shows the 3D model, 1 shows the related still image in imgView_JM.
	 */
	private int iG3dPic=0;
	/**
	 * Parsed results array, kept so ProNetBuzhou can reread the current step without parsing
	 * again.
	 */
	private JSONArray jSONArrayG = null;
	/**
	 * Load scale for the current step, taken from objbl by ProNetBuzhou and set to 3 when it
	 * parses to 0.
	 */
	private float fObjBL = 3;
	
	/**
	 * Per-step obj and mtl asset paths, index i holding step i+1.
	 */
	private String[] S3DObjs;
	private String[] S3DMtls;
	/**
	 * Seven-slot arrays read by onImgKlClick: slots 0 to 4 come from the step's lijian entries,
	 * slots 5 and 6 from bj1 and bj2.
	 */
	private String[] imgLjs;  //零件图片信息
	private String[] sNameLjs;
	private String[] sSumLjs;
	private String[] sNoteLjs;
	private String[] sBHLjs;
	
	/**
	 * Per-step scale parsed from objbl, read by MyAsyncTask for the next step.
	 */
	private float[] dObjBls;
	
	/**
	 * Size of the slot arrays: five lijian thumbnails plus the two bj thumbnails.
	 */
	private static int iKlSum=7;
	/** 
     * @Fields instance : 唯一实例 
     */ 
	public static Activity instance;
    
	/**
	 * Step image path, reused by the step popup, and the related image path shown in image mode.
	 */
	private  String sBJImgPath;
	private  String sXGImgPath;
	/**
	 * Set by ProNetBuzhou and passed to clubLoadObj once a load finishes.
	 */
	private String S3dObj;  //显示的文件名称
	private String S3dMtl;
	private String sBJSM; //部件备注说明
	/**
	 * Builds the screen only when a JSON name is passed, then shows the starting step either as a
	 * model loaded in the background or as the related image.
	 */
	@Override
	@SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {

		// copy runs before super.onCreate and overwrites every field declared here, sceneLock and
		// the built world included, with the master's values; onSurfaceChanged then sees master
		// set and reuses that scene instead of building one.
		if (master != null) {
			copy(master);
		}       	
    	
        Intent intent=getIntent();
        SJsonName = intent.getStringExtra("sJson");
        sSCBZ = intent.getStringExtra("sSCBZ"); //传递进来的步骤
        // The s3dpic extra picks the starting mode: 0 loads the model, anything else shows the
        // image.
        iG3dPic = Encode.StrToInt(intent.getStringExtra("s3dpic"));
        
		if(SJsonName!=""){
			setFullscreen();
			super.onCreate(savedInstanceState);
			
			// instance must be set before IniJson, because the static asset helpers open assets
			// through it.
			instance = this; 
			IniJson();  //数据初始
			// Clamps the requested step to 1..step count; for example sSCBZ "0" gives 1, and "12"
			// with 8 steps gives 8. With zero steps the second clamp lowers it to 0.
			iGSeekBarPro = Encode.StrToInt(sSCBZ);
			if(iGSeekBarPro<1){
				iGSeekBarPro =1;
			}
			if(iGSeekBarPro>iGBuzhouSl){
				iGSeekBarPro = iGBuzhouSl;
			}
	
	        mGLView = new GLSurfaceView(getApplication());	   
	        mGLView.setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser() {	        	
	
	            // Asks EGL for configs with at least a 16-bit depth buffer, fetches at most one
	            // and returns it.
	            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {	
	              // Request a config with a 16-bit depth buffer
	              int[] attributes = new int[] { 	
	                    EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE
	 			};      
	              EGLConfig[] configs = new EGLConfig[1];	
	              int[] result = new int[1];	
	              egl.eglChooseConfig(display, attributes, configs, 1, result);	
	              return configs[0];	
	            }	
	          });
	        
	        // The renderer's callbacks run on the GL thread, which is why they take sceneLock
	        // around scene access.
	        renderer = new MyRenderer();  
	        mGLView.setRenderer(renderer); 
	
	        FrameLayout frameLayout = new FrameLayout(this); 
	        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
	        		FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	        
	       //显示控件
		     LayoutInflater inflater = getLayoutInflater();  
		     RelativeLayout rl2 = (RelativeLayout) inflater.inflate (R.layout.activity_djsc, null);
		     bottom = rl2.findViewById(R.id.parent);
		     
	        // FrameLayout draws later children on top, so the overlay added second sits above the
	        // 3D view.
	        frameLayout.addView(mGLView);
	        frameLayout.addView(bottom);
	        setContentView(frameLayout);
	        
			//正式执行
			GetFayoutView();	//配置五个零件图片
			SetViewGoVi();	//默认把能点的按钮都隐藏起来面
			// The max is set before the progress so that a step above the SeekBar's default
			// maximum of 100 is not clipped.
			seekBar_Pro.setMax(iGBuzhouSl);
			seekBar_Pro.setProgress(iGSeekBarPro);
			SetSeekBar();  //进度条显示设定		
			// Besides filling the overlay, this sets S3dObj, sXGImgPath and fObjBL, which the load
			// or image display below reads.
			ProNetBuzhou();  //显示当前步骤
			
			if(iG3dPic==0){
				//一次只加载一个对象
				new MyAsyncTaskToOne().execute("");  //进来就加载3d
			}
			else{
				imgView_Load.setVisibility(View.GONE);
				imgView_QieHuan2d3d.setBackgroundResource(R.drawable.open2d);				
				ShowXGPic(sXGImgPath);   //显示相关图片
				
			}
	        
	        
		}

    }

    
    /**
     * false hides nothing but disables the next, back and seek controls, shows the loading image
     * and swaps in the dimmed drawables; true restores them. MyAsyncTaskToOne pairs a false before
     * loading with a true afterwards, so the step cannot change mid-load.
     */
    private void SetBtnEnable(boolean ft){
    	nextButton.setBackgroundResource(R.drawable.next0);
		peroButton.setBackgroundResource(R.drawable.back0);
    	imgView_Load.setVisibility(View.VISIBLE);
    	if(ft){
    		imgView_Load.setVisibility(View.GONE);
    		nextButton.setBackgroundResource(R.drawable.next);
    		peroButton.setBackgroundResource(R.drawable.back);
    	}    	
    	nextButton.setEnabled(ft);
    	peroButton.setEnabled(ft);
    	seekBar_Pro.setEnabled(ft);
    	seekBar_Pro.setSelected(ft);
    	seekBar_Pro.setFocusable(ft);
        
    }
    
    /**
     * Every later view access depends on these lookups.
     */
    private void GetFayoutView(){  //配置五个零件图片    	
    	//零件图片
    	imgView_Lj1 = (ImageView) findViewById(R.id.imgView_Djsc_kl1);	
    	imgView_Lj2 = (ImageView) findViewById(R.id.imgView_Djsc_kl2);	
    	imgView_Lj3 = (ImageView) findViewById(R.id.imgView_Djsc_kl3);	
    	imgView_Lj4 = (ImageView) findViewById(R.id.imgView_Djsc_kl4);	
    	imgView_Lj5 = (ImageView) findViewById(R.id.imgView_Djsc_kl5);	
    	
    	//部件图片
    	imgView_BJ1 = (ImageView) findViewById(R.id.imgView_Djsc_bj1);	
    	imgView_BJ2 = (ImageView) findViewById(R.id.imgView_Djsc_bj2);	
    	
    	imgView_JM = (ImageView) findViewById(R.id.imgView_Djsc_Jm);
    	imgView_Load = (ImageView) findViewById(R.id.imgView_Djsc_Loading);
    	imgView_QieHuan2d3d = (Button) findViewById(R.id.btnDjsc_QieHPic);
    	
    	
    	
    	//文字显示
    	txtView_Lj1 = (TextView) findViewById(R.id.txtVDjsc_klsm1);	
    	txtView_Lj2 = (TextView) findViewById(R.id.txtVDjsc_klsm2);	
    	txtView_Lj3 = (TextView) findViewById(R.id.txtVDjsc_klsm3);	
    	txtView_Lj4 = (TextView) findViewById(R.id.txtVDjsc_klsm4);	
    	txtView_Lj5 = (TextView) findViewById(R.id.txtVDjsc_klsm5);	
    	
    	txtView_BJ1 = (TextView) findViewById(R.id.txtVDjsc_bjsm1);	
    	txtView_BJ2 = (TextView) findViewById(R.id.txtVDjsc_bjsm2);	
    	//部件
    	imgView_Bj = (ImageView) findViewById(R.id.imgVDjsc_Bj);  //部件
    	txtView_Bj = (TextView) findViewById(R.id.txtVDjsc_Bzjg);	//部件内容
    	
    	nextButton =  (Button) findViewById(R.id.btnDjsc_next);
    	peroButton =  (Button) findViewById(R.id.btnDjsc_Back);
    	seekBar_Pro = (SeekBar) findViewById(R.id.sbDjsc_jdt);
    	seekBar_Pro.setPadding(seekBar_Pro.getPaddingLeft(), seekBar_Pro.getPaddingTop(), seekBar_Pro.getPaddingRight(), seekBar_Pro.getPaddingBottom());
    	txtView_SbPro = (TextView) findViewById(R.id.txtView_seekBar);	
	    	
    }
    
    /**
     * Sets the label to "current/total", for example "3/10", and installs the listener that moves
     * the label with the thumb and reloads on release.
     */
    private void SetSeekBar(){
    	 txtView_SbPro.setText(String.valueOf(iGSeekBarPro) + "/" + String.valueOf(iGBuzhouSl));
    	
         seekBar_Pro.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			 // Also runs for programmatic setProgress calls from the buttons, so the label text,
			 // its position and iGSeekBarPro track those too.
			 txtView_SbPro.setText(String.valueOf(progress) + "/" + String.valueOf(iGBuzhouSl));	
			//根据progress的大小让it.x的位置改变
			float text_x = txtView_SbPro.getWidth(); 
			float sk_left =  seekBar.getLeft();
			int me = seekBar.getMax();
			me = Math.abs(me);
		     // Worked example: density 2 gives blank 30 px; a 600 px bar with max 10 gives fMoveBl
		     // (600-60)/10 = 54; with left 20, label width 40 and progress 3, x = 20-20+30+162 =
		     // 192.
		     final float blank = dip2px(DjscActivity.this, 15);//滑动条起始结束位置的空白区域15dp
		     final float fMoveBl = (seekBar.getWidth() - 2 * blank) / (me);
		     float text_x_tt = sk_left-text_x/2 + blank +(fMoveBl)*progress; 
			txtView_SbPro.setX(text_x_tt);
			// The SeekBar minimum is 0, so progress 0 shows "0/N" while the step is clamped to 1.
			iGSeekBarPro = progress;
			if(iGSeekBarPro>iGBuzhouSl){
				iGSeekBarPro = iGBuzhouSl;
			}
			if(iGSeekBarPro<1){
				iGSeekBarPro=1;
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {		
		}

		// The step content is reloaded once, when the finger lifts, rather than on every progress
		// change.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {	
			//跟新所有的图片
        	ProNetBuzhou();
        	
        	// In image mode the old model is cleared under the lock because the render thread may
        	// be drawing it; in model mode the async task does the clearing.
        	if(iG3dPic==1){
        		synchronized (sceneLock) {
        		if(cube!=null){
        			cube.clearObject();  //清理3D对象
        			
        		}
        		}
        		ShowXGPic(sXGImgPath);
        	}
        	else{
        		new MyAsyncTaskToOne().execute("");
        	}
		}
        	 
         });
    }
    
    /**
     * Converts dp to pixels, rounding to nearest: 15 dp at density 1.5 gives 22.5+0.5 = 23.
     */
    public int dip2px(Context context, float dpValue) {          
        final float scale = context.getResources().getDisplayMetrics().density;          
        return (int)(dpValue * scale + 0.5f);   
    } 
    
    /**
     * Also hides imgView_JM, so every ProNetBuzhou call hides the related image and image-mode
     * callers must call ShowXGPic afterwards to bring it back.
     */
    private void SetViewGoVi(){  //默认把能点的按钮都隐藏起来面   	
    	imgView_Lj1.setVisibility(View.GONE);
    	imgView_Lj2.setVisibility(View.GONE);
    	imgView_Lj3.setVisibility(View.GONE);
    	imgView_Lj4.setVisibility(View.GONE);
    	imgView_Lj5.setVisibility(View.GONE);
    	imgView_BJ1.setVisibility(View.GONE);
    	imgView_BJ2.setVisibility(View.GONE);
    	imgView_JM.setVisibility(View.GONE);
    	
    	txtView_Lj1.setVisibility(View.GONE);
    	txtView_Lj2.setVisibility(View.GONE);
    	txtView_Lj3.setVisibility(View.GONE);
    	txtView_Lj4.setVisibility(View.GONE);
    	txtView_Lj5.setVisibility(View.GONE);
    	txtView_BJ1.setVisibility(View.GONE);
    	txtView_BJ2.setVisibility(View.GONE);
    	
    }
    
    
    /**
     * A bitmap that fails to load leaves the view empty but still visible; the loading image is
     * hidden either way.
     */
    private void ShowXGPic(String sPic){
    	Bitmap bm = getLoacalBitmap(sPic);
		imgView_JM.setImageBitmap(bm);
		imgView_JM.setScaleType(ImageView.ScaleType.FIT_XY);
		imgView_JM.setVisibility(View.VISIBLE);
		imgView_Load.setVisibility(View.GONE);    
    }
    
    //按键监控
    public void onBtnClick(View v) 
    {
       // Click handler wired to the overlay's buttons: exit, previous step, next step and the
       // model/image toggle.
       switch(v.getId())
       {
           case R.id.btnDjsc_Out:
        	   finish();
        	   break;
        	   
           case R.id.btnDjsc_Back:  //返回键	
        	   // Does nothing at step 1; otherwise it moves back one step and refreshes in the
        	   // current mode, exactly as a seek bar release does.
        	   if(iGSeekBarPro!=1){
        		   iGSeekBarPro = iGSeekBarPro-1;
            	   if(iGSeekBarPro<1){
            		  iGSeekBarPro=1; 
            	   }           	 
            	   // setProgress fires onProgressChanged, which repositions the label and stores
            	   // the same step.
            	   seekBar_Pro.setProgress(iGSeekBarPro);
            	   //跟新所有的图片
               	   ProNetBuzhou();
               	   if(iG3dPic==1){
               		    synchronized (sceneLock) {
               		    if(cube!=null){
                   			cube.clearObject();  //清理3D对象
                   		}
               		    }
               		   ShowXGPic(sXGImgPath);
               	   }
               	   else{
               		  new MyAsyncTaskToOne().execute("");
               	   }            	           		   
        	   }    	    	   
           	   break;
           	   
           case R.id.btnDjsc_next:
        	   // Does nothing at the last step; otherwise it mirrors the back branch one step
        	   // forward.
        	   if(iGSeekBarPro!=iGBuzhouSl){
            	   iGSeekBarPro = iGSeekBarPro+1;
            	   if(iGSeekBarPro>iGBuzhouSl){
            		  iGSeekBarPro=iGBuzhouSl; 
            	   }            	 
            	   seekBar_Pro.setProgress(iGSeekBarPro);
            	   //跟新所有的图片
               	   ProNetBuzhou();
               	   if(iG3dPic==1){
               		    synchronized (sceneLock) {
               		    if(cube!=null){
                   			cube.clearObject();  //清理3D对象                   			
                   		}
               		    }
               		   ShowXGPic(sXGImgPath);
               	   }
               	   else{
               		  new MyAsyncTaskToOne().execute("");
               	   } 
        	   }     	    	   
           	   break;
           	   
           case R.id.btnDjsc_QieHPic:
        	   if(iG3dPic == 0){
        		   iG3dPic = 1;
        		   imgView_QieHuan2d3d.setBackgroundResource(R.drawable.open2d);
        		   // Switching to image mode clears the model and re-enables navigation at once; a
        		   // load still running then finds iG3dPic 1 in onPostExecute and leaves its model
        		   // unused.
        		   synchronized (sceneLock) {
        		   if(cube!=null){
                		cube.clearObject();
                	}
        		   }        	   
                	ShowXGPic(sXGImgPath);
                	SetBtnEnable(true); //由于不加载3D了，那么可以让用户点击的时候不等待了，所以可以点击
        	   }
        	   else{
        		   // Switching back to model mode hides the image and loads the current step's
        		   // model.
        		   iG3dPic = 0;
        		   imgView_QieHuan2d3d.setBackgroundResource(R.drawable.open3d); 
        		   imgView_JM.setVisibility(View.GONE);  //去掉图片 
        		   new MyAsyncTaskToOne().execute("");
        		   
        	   }
        	   break;
        	   
       }
    }  
    //零件图片单机事件
    public void onImgKlClick(View v) 
    {
       // Maps the tapped thumbnail to a slot index (0 to 6), or to 99 for the step image; an
       // unmatched id keeps 0 and opens slot 0.
       int iKl = 0;
       switch(v.getId())
       {
           case R.id.imgView_Djsc_kl1:
        	   iKl = 0;
        	   break;
        	   
           case R.id.imgView_Djsc_kl2: 
        	   iKl = 1;
           	   break;
           	   
           case R.id.imgView_Djsc_kl3:
        	   iKl = 2;
        	   break;
        	   
           case R.id.imgView_Djsc_kl4:
        	   iKl = 3;
        	   break;        	   
        	   
           case R.id.imgView_Djsc_kl5:
        	   iKl = 4;
        	   break;
           case R.id.imgView_Djsc_bj1:
        	   iKl = 5;
        	   break;
           case R.id.imgView_Djsc_bj2:
        	   iKl = 6;
        	   break;
           case R.id.imgVDjsc_Bj:
        	   iKl = 99;
        	   break;
           default:
        	   break;   	  
       }
       if(iKl==99){
    	   PopWinViewBJ(sBJImgPath,sBJSM);
       }
       else{
    	    // Shows the slot's image, its bh value and "name-note" from the arrays that
    	    // ProNetBuzhou last wrote.
    	    PopWinView(imgLjs[iKl],sBHLjs[iKl],sNameLjs[iKl]+"-"+sNoteLjs[iKl]);   
       }
      
    } 
    
    /**
     * Popup sized 80% by 80% of the display, so 1080x1920 gives 864x1536, showing the step image
     * and the sBJSM hint.
     */
    private void PopWinViewBJ(String sImg,String sSM){
    	LayoutInflater inflater = getLayoutInflater();  
 	    View currean_View = inflater.inflate(R.layout.activity_djsc,null);  
 	    View view=inflater.inflate(R.layout.pop_bj, null);    
 	   
 	    //获取屏幕的高和宽  
 	    WindowManager manager =  getWindowManager();
        int width = manager.getDefaultDisplay().getWidth();
        int heigth = manager.getDefaultDisplay().getHeight();
      PopupWindow popupWindow = new PopupWindow(view,(int)(width*0.8), (int)(heigth*0.8)); 
      // Focusable, outside-touchable and given a background drawable, so a tap outside the popup
      // dismisses it.
      popupWindow.setFocusable(true);  
      popupWindow.setOutsideTouchable(true);  
      popupWindow.setBackgroundDrawable(new BitmapDrawable());  
      
      //参数view是控件
      ImageView img = (ImageView) view.findViewById(R.id.imgV_popkl);
      Bitmap bm = getLoacalBitmap(sImg);
		
      img.setImageBitmap(bm);  //将文件赋予到里面去，然后进行显示
      
      TextView txtSM = (TextView) view.findViewById(R.id.imgV_popbj_sm); 
      txtSM.setText(sSM);
      
      //设定显示位置
      popupWindow.showAtLocation(currean_View, Gravity.CENTER, 0, 40); 
      // Dims the activity window to half alpha; the dismiss listener sets it back to 1.
      BackgroudAlpha(0.5f); 
      popupWindow.setOnDismissListener(new popupwindowdismisslistener()); 
    }
    
    /**
     * Popup sized 70% by 60% of the display, so 1080x1920 gives 756x1152, with the slot image, its
     * bh text and its note.
     */
    private void PopWinView(String sImg,String sBH,String sNote){    	
    	LayoutInflater inflater = getLayoutInflater();  
 	    View currean_View = inflater.inflate(R.layout.activity_djsc,null);  
 	    View view=inflater.inflate(R.layout.pop_kl, null);    
 	   
 	    //获取屏幕的高和宽  
 	    WindowManager manager =  getWindowManager();
        int width = manager.getDefaultDisplay().getWidth();
        int heigth = manager.getDefaultDisplay().getHeight();
      PopupWindow popupWindow = new PopupWindow(view,(int)(width*0.7), (int)(heigth*0.6)); 
      popupWindow.setFocusable(true);  
      popupWindow.setOutsideTouchable(true);  
      popupWindow.setBackgroundDrawable(new BitmapDrawable());  
      
      //参数view是控件
      ImageView img = (ImageView) view.findViewById(R.id.imgV_popkl);
      Bitmap bm = getLoacalBitmap(sImg);
		
      img.setImageBitmap(bm);  //将文件赋予到里面去，然后进行显示
      
      TextView txtKlH = (TextView) view.findViewById(R.id.txtV_popkl1); 
      txtKlH.setText(sBH);
      
      TextView txtSM = (TextView) view.findViewById(R.id.txtV_popkl2); 
      txtSM.setText(sNote);
      
      //设定显示位置
      popupWindow.showAtLocation(currean_View, Gravity.CENTER, 0, 40); 
      BackgroudAlpha(0.5f); 
      popupWindow.setOnDismissListener(new popupwindowdismisslistener()); 
    }
    
    /**
     * Sets the whole window's alpha and reapplies the full-screen flags.
     */
    private void BackgroudAlpha(float bgAlpha) { 
        WindowManager.LayoutParams lp = getWindow().getAttributes(); 
        lp.alpha = bgAlpha; 
        getWindow().setAttributes(lp); 
        
        //设置全屏 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams. FLAG_FULLSCREEN);
        //设置全屏 
        if (SysConfig.GetApiVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);//隐藏虚拟按键，并且全屏        
        }  
        // On API 19 and above this call replaces the flags set just before, so the result is
        // immersive sticky plus hidden navigation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); 
        }
    } 
    
    
    
    @Override
    public boolean onTouchEvent(MotionEvent me) {
      // Dragging one finger rotates the model and a two-finger pinch zooms it; other events wait
      // 15 ms and then go to super.
      if (me.getAction() == MotionEvent.ACTION_DOWN) { 	  
        xpos = me.getX();
        ypos = me.getY();  
        return true;
      } else if (me.getAction() == MotionEvent.ACTION_UP) {  
        // Lifting the finger also drops any rotation the render thread has not yet applied.
        xpos = -1;
        ypos = -1;
        touchTurn = 0;  
        touchTurnUp = 0;      
        return true;
      }
      else if(me.getAction() == MotionEvent.ACTION_MOVE){  //根据event触控几个,null没有触控
    	  // A 50 px drag to the right gives xd 50 and touchTurn -0.5; moves between two frames
    	  // overwrite the pending value rather than add to it.
    	  if (me.getPointerCount() == 1) {
              float xd = me.getX() - xpos;
              float yd = me.getY() - ypos;
              xpos = me.getX();
              ypos = me.getY();  
              touchTurn = xd / -100f;
              touchTurnUp = yd / -100f;
              return true;
          }
	      if (me.getPointerCount() == 2) {  
	        float x = me.getX(0)-me.getX(1);  
	        float y = me.getY(0)-me.getY(1);
	        
	        float onePointerDown = (float) Math.sqrt(x * x + y * y);//主要触点和第二触点的长度，也就是直线长度
	        float action = 1;
	        if (onePointerDown > baseValue) { //变大 
		        action = 2;	                
	        } else if (onePointerDown < baseValue) { //变小 
		        action = 0.5f;
	          
	        }
	        // Each pinch move changes the zoom by one 0.2 step: spreading from 1 gives 1.2, then
	        // 1.4, then 1.6, and pinching in afterwards resets to 1 and gives 0.8.
	        baseValue = onePointerDown;
	        //模型缩放变化      
	        if(action>1){
	    	   if(baseValueTotal<1){
	    		   baseValueTotal = 1;
	    	   }
	    	   baseValueTotal = baseValueTotal + 0.2f;  	   
	       }
	       else if(action<1){
	    	   if(baseValueTotal>1){
	    		   baseValueTotal = 1;
	    	   }
	    	   baseValueTotal = baseValueTotal-0.2f;
	       }
	       // Only factors strictly between 0.5 and 1.5 are applied, so 1.6 leaves the model at its
	       // last applied size.
	       if(baseValueTotal<1.5 && baseValueTotal>0.5){
	    	   synchronized (sceneLock) {
	    	   cube.scale(baseValueTotal);
	    	   }
	       }
         return super.onTouchEvent(me);  
        }
      }
      
      try {
        Thread.sleep(15);
      } catch (Exception e) {
        // No need for this...
      }
      
      return super.onTouchEvent(me);
    }
 
  /**
   * GLSurfaceView has to be told about pause and resume so it can stop and restart its render
   * thread.
   */
  @Override
  protected void onPause() { 
	  super.onPause();
    mGLView.onPause();  
  }
 
  @Override  
  protected void onResume() {  
	  super.onResume();
    mGLView.onResume();
  }
  
  @Override
  protected void onStop() {
	  super.onStop();
  }
  
  	/**
  	 * Clearing master makes the next instance build a fresh scene rather than copy this one's
  	 * fields.
  	 */
  	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(cube!=null){
			cube.clearObject();
		}
		master = null;
	}  

  
  public static DjscActivity master = null;


  /**
   * GLSurfaceView callbacks, run on the GL thread.
   */
  class MyRenderer implements GLSurfaceView.Renderer {

    private long time = System.currentTimeMillis();

    public MyRenderer() {
    }
 
    /**
     * A new FrameBuffer is made for every surface size, and the old one is disposed first.
     */
    public void onSurfaceChanged(GL10 gl, int w, int h) {
      if (fb != null) {
        fb.dispose();
      }
      fb = new FrameBuffer(gl, w, h);
 
      synchronized (sceneLock) {
      // The world is built only while no master is registered; this instance becomes master at the
      // end, so later surface changes only replace the FrameBuffer.
      if (master == null) {

        System.out.println("onSurfaceChanged");
    	
        world = new World(); 
        world.setAmbientLight(20, 20, 20);  

        sun = new Light(world);
        sun.setIntensity(250, 250, 250);  

        moon = new Light(world);
        moon.setIntensity(250, 250, 250);          
        
        // Adds either the step model that MyAsyncTaskToOne already placed in cube or, when cube is
        // still null, the bundled default model.
        clubLoadObj("","");
        
        cam = world.getCamera();
        
        // The camera is moved before lookAt so that it aims at the model from its final position.
        cam.moveCamera(2, 50);  
        cam.moveCamera(3, 20);  

        cam.lookAt(cube.getTransformedCenter());
        //世界 ambient(环境光)sun(平行光) SetAmbientLight camera光照

        SimpleVector sv = new SimpleVector();  
        // The two lights sit 100 units on opposite sides of the model's centre in y, both offset
        // by -100 in z.
        sv.set(cube.getTransformedCenter()); 
        sv.y -= 100;  
        sv.z -= 100;  
        sun.setPosition(sv);  

        SimpleVector svmoon = new SimpleVector();  
        svmoon.set(cube.getTransformedCenter());
        svmoon.y += 100;
        svmoon.z -= 100; 
        moon.setPosition(svmoon);  

        // Asks the VM to reclaim garbage left over from building the scene.
        MemoryHelper.compact();  

        if (master == null) {
          Logger.log("Saving master Activity!");
          master = DjscActivity.this;
        }
      }
      }
    }
 
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      System.out.println("onSurfaceCreated");
    }
 
    /**
     * Applies pending touch turns once and zeroes them, then clears and renders the world, all
     * under the lock so the UI thread cannot swap cube mid-frame.
     */
    public void onDrawFrame(GL10 gl) {
      System.out.println("onDrawFrame");
      synchronized (sceneLock) {
      if (touchTurn != 0) {
        cube.rotateY(touchTurn);
        touchTurn = 0;  
      }  
 
      if (touchTurnUp != 0) {  
        cube.rotateX(touchTurnUp);
        touchTurnUp = 0;   
      }
      
      fb.clear(back);  
      world.renderScene(fb);
      
      world.draw(fb);
      fb.display();
      }
 
      // Logs the frame count about once a second; 60 frames in one second logs "60fps".
      if (System.currentTimeMillis() - time >= 1000) {  
        Logger.log(fps + "fps");  
        fps = 0;  
        time = System.currentTimeMillis();  
      }
      fps++;
    }
  }

  //当窗口退出时的监听器
  class popupwindowdismisslistener implements PopupWindow.OnDismissListener{  
      @Override  
      public void onDismiss() {  
    	   // popupWindow 隐藏时恢复屏幕正常透明度 
    	  BackgroudAlpha(1f);     	  
      }  
  }
  
  /**
   * Loads only the current step's model, swapping it into the scene on the UI thread when done.
   */
  class MyAsyncTaskToOne extends AsyncTask<String, Integer, String> {
	  @Override
		protected void onPreExecute() {  
			super.onPreExecute();   
			SetBtnEnable(false);    //进入先将按钮设定为不能按 
			// The old model is cleared before the load starts, so the previous step's model is not
			// shown while loading.
			synchronized (sceneLock) {
			if(cube!=null){
				cube.clearObject();   //如果存在者清理掉
			}
			}
	  }
	  @SuppressWarnings("unused")
		@Override
		protected String doInBackground(String... urls) { 		 
			InputStream inputStreamObj ;
	        InputStream inputStreammtl ;		        
	        // Step 1 reads index 0. cubeFirst is reset first, so an exception before the
	        // assignment leaves it null.
	        try { 
	        	//加载当前步骤的模型
	        	 cubeFirst = null;
	        	 inputStreamObj = getInputStream(S3DObjs[iGSeekBarPro-1]);
				 inputStreammtl = getInputStream(S3DMtls[iGSeekBarPro-1]);
				 cubeFirst = Loader.loadOBJ(inputStreamObj, inputStreammtl, fObjBL)[0];			
				 inputStreamObj.close();
				 inputStreammtl.close();
  				
			} catch (Exception e) { 
				e.printStackTrace(); 
			}			
				
			return "";
	  }  
	  
	  @Override
	   protected void onProgressUpdate(Integer... values) {
	    super.onProgressUpdate(values);
	   }    
	  @Override
	  protected void onPostExecute(String result) {
			// Navigation is re-enabled even when nothing loaded.
			SetBtnEnable(true);
			// The user may have switched to 2D while loading, or the model failed to load; nothing
			// is then shown.
			if(iG3dPic==0 && cubeFirst!=null){
				synchronized (sceneLock) {
				cube = cubeFirst;
				// Before the surface exists, onSurfaceChanged builds the scene around this model.
				if(world!=null){
			    clubLoadObj(S3dObj,S3dMtl);    						
				
         		cam.lookAt(cube.getTransformedCenter());
				}
				}
			}
			
		}
  }  
  
  /**
   * Preloads the neighbouring steps' models. At step 3 of 5 it reads index 3 (step 4) with that
   * step's dObjBls scale and index 1 (step 2) with fObjBL.
   */
  class MyAsyncTask extends AsyncTask<String, Integer, String> {
	  @Override
		protected void onPreExecute() {  
			super.onPreExecute();   
			SetBtnEnable(false);     
	  }
      @Override
		protected String doInBackground(String... urls) { 
	
		InputStream inputStreamObj ;
        InputStream inputStreammtl ;
        
        try { 
				//后一步
				if(iGSeekBarPro<iGBuzhouSl){
					// indexOf > 0 requires ".obj" after at least one character, so a path that
					// starts with ".obj" is skipped.
					if(S3DObjs[iGSeekBarPro].toLowerCase().indexOf(".obj")>0){
						inputStreamObj = getInputStream(S3DObjs[iGSeekBarPro]);
						inputStreammtl = getInputStream(S3DMtls[iGSeekBarPro]);	
						cubeNext = Loader.loadOBJ(inputStreamObj, inputStreammtl, dObjBls[iGSeekBarPro])[0];	
					}								        	
				}
				//大于第一步的前一布
				if(iGSeekBarPro>1)
					if(S3DObjs[iGSeekBarPro-2].toLowerCase().indexOf(".obj")>0){
		        	inputStreamObj = getInputStream(S3DObjs[iGSeekBarPro-2]);
					inputStreammtl = getInputStream(S3DMtls[iGSeekBarPro-2]);
					cubePero = Loader.loadOBJ(inputStreamObj, inputStreammtl, fObjBL)[0];
					}
  				
			} catch (Exception e) { 
				e.printStackTrace(); 
			}			
				
			return "";
	  }  

	  @Override
	   protected void onProgressUpdate(Integer... values) {
	    super.onProgressUpdate(values);
	   }  
	  
	  @Override
	  protected void onPostExecute(String result) {
			SetBtnEnable(true);			
		}
	  }
  
  /**
   * requestWindowFeature has to come before setContentView, so onCreate calls this first.
   */
  public void setFullscreen() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);  
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
            WindowManager.LayoutParams. FLAG_FULLSCREEN);
    //设置全屏 
    if (SysConfig.GetApiVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);//隐藏虚拟按键，并且全屏        
    }
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);  
    }
  } 

  /**
   * Adds cube to world; both callers hold sceneLock, and world must already exist.
   */
  private void clubLoadObj(String sObj,String sMtl){
      
      
      // A non-empty path without ".obj" is shown as a 2D image and nothing is added to the world.
      if(sObj.toLowerCase().indexOf(".obj")<0 && sObj!=""){  //显示2d图片
    	  ShowXGPic(sObj);
    	  
      }
      else{
    	  baseValueTotal = 1;  //缩放参重置为1
    	  // Only the empty literal loads the bundled default model, and only when no step model
    	  // loaded before the surface; otherwise cube must already hold the loaded model.
    	  if(sObj=="" && cube==null){
    		  cube = Loader.loadOBJ(getResources().openRawResource(R.raw.dsc11obj), getResources().openRawResource(R.raw.dsc11mtl), 0.01f)[0];  //defult
    		  
    	  }
    
        
        // Let's set the object up in its initial state...
        cube.strip();  //释放不再需要的数据
        // The starting tilt of -2.5 around Y and 2.5 around X is applied by the next frame.
        cube.build();    //构建obj实体  
        touchTurn = -2.5f;
        touchTurnUp = 2.5f; 

        
        world.addObject(cube);  //把对象1装入世界      
       }
  }
  
  /**
   * Copies every field declared in this class, static ones included, from src by reflection; any
   * failure is rethrown unchecked.
   */
  private void copy(Object src) {
	    try {
	      Logger.log("Copying data from master Activity!");
	      Field[] fs = src.getClass().getDeclaredFields();
	      for (Field f : fs) {
	        f.setAccessible(true);
	        f.set(this, f.get(src));
	      }
	    } catch (Exception e) {
	      throw new RuntimeException(e);
	    }
	  }  
  
  /**
   * Opens the path relative to the assets root; an IOException is printed and null returned.
   */
  private static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		
			AssetManager assetManager =instance.getAssets();
			try {
				InputStream inputStream = assetManager.open(url);
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}          
        
        return bitmap;
	}
  
  /**
   * Returns the open asset stream, or null on IOException; the caller closes it.
   */
  private static InputStream getInputStream(String url) {
	  InputStream inputStream = null;
		
			AssetManager assetManager =instance.getAssets();
			try {
				inputStream = assetManager.open(url);   
			} catch (IOException e) {
				e.printStackTrace();
			}          
       
       return inputStream;
	}
  
  
  /**
   * Joins the asset's lines with no separator, which JSON parsing tolerates; on IOException the
   * text read so far is returned.
   */
  private static StringBuilder GetStrBuilder(String sJson){
	  AssetManager assetManager =instance.getAssets();
		StringBuilder stringBuilder = new StringBuilder();
			try {

				BufferedReader bf = new BufferedReader(new InputStreamReader(
				assetManager.open(sJson)));
				String line = null;

				while ((line = bf.readLine()) != null) {
				stringBuilder.append(line);
				}
				bf.close();

				} catch (IOException e) {
				e.printStackTrace();
				}
			return stringBuilder;  
		
  }
  
  /**
   * Parses the text as one JSON object and returns its results array, or null when parsing fails.
   */
  private JSONArray GetJSONArray(String sJson){
	  JSONArray jsonArray = null;
	  
		try {
			StringBuilder stringBuilder = GetStrBuilder(sJson);
			
			//解析根结点
			JSONObject jbobj = new JSONObject(stringBuilder.toString());
			jsonArray = jbobj.getJSONArray("results");
	        
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonArray;
  }
  
    /**
     * Allocates the seven slot arrays and the per-step path and scale arrays, then fills the
     * latter from every step.
     */
    private void IniJson(){
		
		imgLjs = new String[iKlSum];  //零件图片信息
		sNameLjs = new String[iKlSum];
		sSumLjs = new String[iKlSum]; //零件数量
		sNoteLjs = new String[iKlSum];
		sBHLjs = new String[iKlSum];  //零件图号
		JSONArray jsonArray = GetJSONArray("jms/"+SJsonName);
	    jSONArrayG = jsonArray;
	    // 判断有多少部分组成，主要用于显示
	    iGBuzhouSl = jsonArray.length();
	    if(iGBuzhouSl>0){
			iGSeekBarPro = 1;
	    }
	    
		S3DObjs = new String[iGBuzhouSl];
		S3DMtls = new String[iGBuzhouSl];
		dObjBls = new float[iGBuzhouSl];
		
		
  	    try {
		  
  	    	// 读取所有的步骤的要显示的3d模型和素材的地址，用于滑动条进行展示
  	    	for (int i=0;i<iGBuzhouSl;i++){ 

					// getString throws on a missing key, which ends the loop and leaves later
					// entries null.
					String sObj= jsonArray.getJSONObject(i).getString("obj");  					
					String sMtl= jsonArray.getJSONObject(i).getString("mtl");
					String sBl= jsonArray.getJSONObject(i).getString("objbl");
					
					//给到3dobj
					S3DObjs[i]=sObj;
					S3DMtls[i]=sMtl;
					dObjBls[i] = Encode.StrToFloat(sBl);
  	    	}
  	      } catch (JSONException e) {
  					e.printStackTrace();
  	      } 
	
    }
    
   //准备当前步骤数据
    private void ProNetBuzhou(){	
    	// Reads every display field of the current step, stores the paths for the image or model
    	// display, then fills the step image, the lijian thumbnails and the bj slots.
    	SetViewGoVi();
    	// Any missing key stops the update at that point, so thumbnails not yet filled stay
    	// hidden.
    	try {
			JSONArray jsonArray = jSONArrayG;
			// 通过name方法返回name的值      
			String sBuzhou= jsonArray.getJSONObject(iGSeekBarPro-1).getString("buzhou");
			String sName= jsonArray.getJSONObject(iGSeekBarPro-1).getString("name");
			String sImg= jsonArray.getJSONObject(iGSeekBarPro-1).getString("img");
			String sXgImg= jsonArray.getJSONObject(iGSeekBarPro-1).getString("xgimg"); //相关照片
			String sBzsy = jsonArray.getJSONObject(iGSeekBarPro-1).getString("sbzsy").trim();
			String sObj = jsonArray.getJSONObject(iGSeekBarPro-1).getString("obj");
			String sMtl = jsonArray.getJSONObject(iGSeekBarPro-1).getString("mtl");
			String sFbl = jsonArray.getJSONObject(iGSeekBarPro-1).getString("objbl").trim();
			
			

			  System.out.println("buzhou:"+sBuzhou);
			  S3dObj = sObj;
			  S3dMtl = sMtl;
			  sBJImgPath = sImg;
			  sXGImgPath = sXgImg;
			  // A step whose objbl parses to 0 falls back to scale 3.
			  fObjBL = Encode.StrToFloat(sFbl);
			  if(fObjBL == 0){
				  fObjBL = 3;
			  }
			  
			  Bitmap bm = getLoacalBitmap(sImg);	  
				
			  imgView_Bj.setImageBitmap(bm);
			  txtView_Bj.setText(sName);
			  
			  // The hint is rebuilt per step; a non-empty sbzsy also marks the name with "*".
			  sBJSM = "";
			  if(!sBzsy.equals("")){
				  sBJSM = "提示：该部件将在【" + sBzsy + "】步中使用"; 
				  txtView_Bj.setText(sName + "*");
			  }
			  
			  SysCS.SetXTCS(instance, "JMBU-"+SJsonName, Integer.toString(iGSeekBarPro));   //记录制定文件下，对应的第几步骤，用于继续上一次的停留位置
			  //跟新手册的零件图信息
			    JSONArray jsonArray2 = jsonArray.getJSONObject(iGSeekBarPro-1).getJSONArray("lijian"); 
				
				// 循环遍历		      	    	
				for (int j = 0;j < jsonArray2.length();j++) {
							  
					  // Thumbnails appear for j 0 to 4; the slot arrays are written for each
					  // entry.
					  String sName1= jsonArray2.getJSONObject(j).getString("name");
					  String sImg1= jsonArray2.getJSONObject(j).getString("img");
					  String sSum= jsonArray2.getJSONObject(j).getString("sum");
					  String sNote= jsonArray2.getJSONObject(j).getString("note");
					  String sBH= jsonArray2.getJSONObject(j).getString("bh");
					  System.out.println("name1:"+sName1);
					  
					  imgLjs[j]= sImg1 ;
					  sNameLjs[j]= sName1 ;
					  sSumLjs[j]= sSum ;
					  sNoteLjs[j]= sNote ; 
					  sBHLjs[j]= sBH ; 

					   bm = getLoacalBitmap(sImg1);
									  
					   if(j==0){
						   imgView_Lj1.setImageBitmap(bm);
						   txtView_Lj1.setText(sSum);
						   //让其可见
						   imgView_Lj1.setVisibility(View.VISIBLE);
						   txtView_Lj1.setVisibility(View.VISIBLE);
					   }
					   else if(j==1){
						   imgView_Lj2.setImageBitmap(bm);
						   txtView_Lj2.setText(sSum);
						   imgView_Lj2.setVisibility(View.VISIBLE);
						   txtView_Lj2.setVisibility(View.VISIBLE);									   
					   }
					   else if(j==2){
						   imgView_Lj3.setImageBitmap(bm);
						   txtView_Lj3.setText(sSum);
						   imgView_Lj3.setVisibility(View.VISIBLE);
						   txtView_Lj3.setVisibility(View.VISIBLE);									   
					   }
					   else if(j==3){
						   imgView_Lj4.setImageBitmap(bm);
						   txtView_Lj4.setText(sSum);
						   imgView_Lj4.setVisibility(View.VISIBLE);
						   txtView_Lj4.setVisibility(View.VISIBLE);									   
					   }
					   else if(j==4){
						   imgView_Lj5.setImageBitmap(bm);
						   txtView_Lj5.setText(sSum);
						   imgView_Lj5.setVisibility(View.VISIBLE);
						   txtView_Lj5.setVisibility(View.VISIBLE);									   
					   }		   									 
						 
			    }
				
				//部件1
				String bj1bh = jsonArray.getJSONObject(iGSeekBarPro-1).getString("bj1bh").trim();
				// Each bj slot is filled and shown only when its bh field is exactly "-98" after
				// trimming, always with the count "x1".
				if(bj1bh.equals("-98")){
					String bj1img = jsonArray.getJSONObject(iGSeekBarPro-1).getString("bj1img");
					String bj1name = jsonArray.getJSONObject(iGSeekBarPro-1).getString("bj1name");
					String sNum = "x1";
					String bj1note = jsonArray.getJSONObject(iGSeekBarPro-1).getString("bj1note");
					bm = getLoacalBitmap(bj1img);
					
					imgView_BJ1.setImageBitmap(bm);  //显示图片 
					txtView_BJ1.setText(sNum);
					imgView_BJ1.setVisibility(View.VISIBLE);
					txtView_BJ1.setVisibility(View.VISIBLE);
					
					imgLjs[5]= bj1img ;  //要5之前不冲突
					sNameLjs[5]= bj1name ;
					sSumLjs[5]= sNum ;
					sNoteLjs[5]= bj1note ; 
					sBHLjs[5]= bj1bh ; 
				}
				 
				//部件2
				String bj2bh = jsonArray.getJSONObject(iGSeekBarPro-1).getString("bj2bh").trim();
				if(bj2bh.equals("-98")){
					String bj2img = jsonArray.getJSONObject(iGSeekBarPro-1).getString("bj2img");
					String bj2name = jsonArray.getJSONObject(iGSeekBarPro-1).getString("bj2name");
					String sNum = "x1";
					String bj2note = jsonArray.getJSONObject(iGSeekBarPro-1).getString("bj2note");
					bm = getLoacalBitmap(bj2img);
					
					txtView_BJ2.setText(sNum);
					imgView_BJ2.setImageBitmap(bm);  //显示图片 
					imgView_BJ2.setVisibility(View.VISIBLE);
					txtView_BJ2.setVisibility(View.VISIBLE);
					
					imgLjs[6]= bj2img ;
					sNameLjs[6]= bj2name ;
					sSumLjs[6]= sNum ;
					sNoteLjs[6]= bj2note ; 
					sBHLjs[6]= bj2bh ; 
				}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
 }
}
