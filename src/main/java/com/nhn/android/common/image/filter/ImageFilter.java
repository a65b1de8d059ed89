/*
 * Applies a numbered native image filter to an Android Bitmap. doFilter reads the ARGB_8888 pixels
 * as ints, the native convertARGBtoRGB24 packs them into a 3-bytes-per-pixel buffer, the native
 * filter writes a second buffer with the same row pitch, and convertRGB24toARGB unpacks that back
 * into ints from which a new Bitmap is built. The native methods come from a library loaded once
 * by the static initializer; the FILTER_ERR_ constants are codes that filter returns, and the
 * other FILTER_ constants pick the effect.
 */
package com.nhn.android.common.image.filter;

import android.graphics.Bitmap;
import android.util.Log;

public class ImageFilter {
	/**
	 * Return codes of the native filter; doFilter treats any value other than FILTER_ERR_OK as
	 * failure and hands back the source bitmap.
	 */
	public static final int FILTER_ERR_OK 			= 0;
	public static final int FILTER_ERR_INVALID_PARAM= 1;
	public static final int FILTER_ERR_NOT_SUPPORT 	= 2;

	/**
	 * Effect numbers passed as nFilter; FILTER_NONE is -1, outside the 0 to 37 range of the
	 * others.
	 */
	public static final int FILTER_NONE 		 	= -1;

	public static final int FILTER_SIPZASU 			= 0;
	public static final int FILTER_LOMO 			= 1;
	public static final int FILTER_BBOSHASI 		= 2;
	public static final int FILTER_INKWELL 			= 3;
	public static final int FILTER_VIVID 			= 4;
	public static final int FILTER_VINTAGE 			= 5;
	public static final int FILTER_PENCIL 			= 6;
	public static final int FILTER_PAINT 			= 7;
	public static final int FILTER_CARTOON 			= 8;

	public static final int FILTER_NASHVILLE 		= 9;
	public static final int FILTER_SKETCH			= 10;
	public static final int FILTER_PENCIL2			= 11;
	public static final int FILTER_CLEAR 			= 12;
	public static final int FILTER_PHOTOGENIC 		= 13;
	public static final int FILTER_CALM				= 14;
	public static final int FILTER_BLUE_VINTAGE		= 15;
	public static final int FILTER_BRANNAN			= 16;
	public static final int FILTER_WARM				= 17;
	public static final int FILTER_BLACKANDWHITE	= 18;
	public static final int FILTER_TOY				= 19;
	public static final int FILTER_TENDER			= 20;	
	public static final int FILTER_NERVOUS			= 21;	
	public static final int FILTER_TONEDOWN			= 22;
	public static final int FILTER_GRUNGE			= 23;
	public static final int FILTER_DIANA			= 24;
	public static final int FILTER_BOKEH			= 25;
	public static final int FILTER_BOKEH2			= 26;
	public static final int FILTER_BRICONSAT		= 27;
	public static final int FILTER_AUTOLEVEL		= 28;
	public static final int FILTER_WHITEBALANCE		= 29;
	public static final int FILTER_FISHEYE			= 30;
	public static final int FILTER_SKETCH2			= 31;
	public static final int FILTER_ENGRAVING		= 32;
	public static final int FILTER_SOLE				= 33;
	public static final int FILTER_SIESTA			= 34;
	public static final int FILTER_CANDY			= 35;
	public static final int FILTER_ZEN				= 36;
	public static final int FILTER_CHIC				= 37;
	
	
	static{
		try{
			// A load failure is only printed, so the class still loads and the first call to any
			// native method throws UnsatisfiedLinkError.
			System.loadLibrary("ImageFilter");
		}catch(java.lang.UnsatisfiedLinkError ule){
			System.out.println("JNI Can't load libImageFilter.so");
		}			
	}
	
	public ImageFilter(){
		
	}
	
	/**
	 * Input and output are the packed 3-byte buffers built by doFilter, with rows nInputPitch and
	 * nOutputPitch bytes apart; the result is compared against the FILTER_ERR_ codes.
	 */
	public native int filter(int nFilter, byte[] input, byte[] output, int nWidth, int nHeight, int nInputPitch, int nOutputPitch, int x, int y, int intensity);
	public native void convertARGBtoRGB24(int[] input, byte[] output, int nWidth, int nHeight, int rowStride);
	public native void convertRGB24toARGB(byte[] input, int[] output, int nWidth, int nHeight, int rowStride);
	
	/**
	 * On success returns a new Bitmap and recycles src, so the caller must not touch src
	 * afterwards; on a non-ARGB_8888 config or a filter error it recycles only the scratch dst and
	 * returns src itself.
	 */
	static public Bitmap doFilter(Bitmap src, int filterNum){
		
		System.gc();
		
		// dst only supplies the size and config for out_bmp and the final bitmap; it is recycled
		// on every path.
		Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
		int width = src.getWidth();
		int height = src.getHeight();
		
		int rowByte = src.getRowBytes();
		
		int[] in_bmp = getData(src);  // Bitmap에서 Color Data를 얻음
		int[] out_bmp = getData(dst);
		
		// Row pitch of the 3-byte buffers: ARGB_8888 uses 4 bytes per pixel, so rowBytes/4*3; e.g.
		// rowBytes 400 (width 100) gives 300 bytes per row and a 300*height buffer.
		int i_size = rowByte/4*3;
		int o_size = rowByte/4*3;
		
		byte[] in_b = new byte[i_size*height];  // 큰 버퍼를 잡는다.
		byte[] out_b = new byte[o_size*height];
		
		int start_x = 0;
		int start_y = 0;
		int intensity = 0;
		
		int result = 0;
		String tag = "tag";
		
		// source Bitmap의 Config가 ARGB_888이 아니면 변환하고 말고 할것도 없음.
		if(src.getConfig() != Bitmap.Config.ARGB_8888){
			// Other configs return src untouched, because the rowBytes/4*3 pitch above assumes 4
			// bytes per pixel.
			Log.e(tag,"Config is not ARGB_8888 : " + src.getConfig().toString());
			dst.recycle();
			return src;
		}
		
		// dest Bitmap의 Config가 ARGB_888이 아니면 거부
		if( dst.getConfig() != Bitmap.Config.ARGB_8888){
			Log.e(tag,"Config is not ARGB_8888 : " + dst.getConfig().toString());
			dst.recycle();
			return src;
		}
		
		ImageFilter filterLib = new ImageFilter();
		filterLib.convertARGBtoRGB24(in_bmp, in_b, width, height, rowByte);
		// start_x, start_y and intensity are all passed as 0 here.
		result = filterLib.filter(filterNum, in_b, out_b, width, height, i_size, o_size, start_x, start_y, intensity);
 
		if(result != FILTER_ERR_OK){
			Log.e(tag,"Error in Filter");
			dst.recycle();
			return src;
		}
 
		filterLib.convertRGB24toARGB(out_b, out_bmp, width, height, rowByte);
		
		// src is recycled only after its pixels have been copied and filtered, and only on this
		// success path.
		src.recycle();
		// The result is built from out_bmp with rows packed back to back, width ints apart.
		Bitmap drawBmp = Bitmap.createBitmap(out_bmp,dst.getWidth(),dst.getHeight(), dst.getConfig());
		dst.recycle();
		
		return drawBmp;
	}
	/**
	 * Copies every pixel as an ARGB int with row stride equal to width, giving exactly
	 * width*height entries.
	 */
	private static int[] getData(Bitmap src){
		int[] bits = new int[src.getWidth()* src.getHeight()];
		src.getPixels(bits, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight()); 
		return bits;
	}
	
	/**
	 * Runs the same convert-then-filter steps as doFilter, but into the caller's out_b with a
	 * freshly allocated i_size*height input buffer, then logs and returns the native result code.
	 */
	private static int applyNativeFilter(int nFilter, int width, int height, int rowBytes, int i_size, int o_size, ImageFilter filterLib, int[] in_bmp, byte[] out_b){    	
    	
    	int result = 0;
		int start_x = 0;
		int start_y = 0;
		int intensity = 0;

        byte[] in_b = new byte[i_size*height];
  
    	filterLib.convertARGBtoRGB24(in_bmp, in_b, width, height, rowBytes);
    	result = filterLib.filter(nFilter, in_b, out_b, width, height, i_size, o_size, start_x, start_y, intensity);
    	
    	Log.v("test", "Filter Result : " + result);
    	
    	return result;
    }
}
