/*
 * Draws three textured shapes each frame, each clipped by a stencil mask built from the others.
 * The MyGL2View callbacks drive it: onOpenWindow compiles two shader programs and loads the
 * objects, onFrame advances the animation and then renders, and onCloseWindow frees everything.
 * All objects use the plain program except during a mask draw, when the alpha-test program is
 * swapped in. The frame gives three results: a square with a star cut out, a star with the square
 * cut out, and a circle visible only where square and star overlap.
 */
package net.lorvivik.example.stencilbug;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import net.lorvivik.mygl2.GLPoly4Tex;
import net.lorvivik.mygl2.MyGL2View;
import net.lorvivik.mygl2.ShaderProgram;

public class MainView extends MyGL2View {
	private static final String TAG = "StencilBug";
	private static final String SUBTAG = "MainView";
    private static final boolean Debug = BuildConfig.DEBUG && false;
    private static final boolean Verbose = BuildConfig.DEBUG && false;
    private static final boolean Info = BuildConfig.DEBUG && false;
	
    /**
     * Static and public so that ActivityMain can toggle it and StencilUtil can read it without a
     * view reference.
     */
    public static boolean mStencilTestDebugged = false;

    private int mFrameCount;
    /**
     * Slot count for mObj: index 0 is the square, 1 the star and 2 the circle, as loaded in
     * setupGraphics.
     */
    private static int OBJ_MAX = 3;
    private GLPoly4Tex[] mObj;
    private ShaderProgram mShaderProgram;
    private ShaderProgram mShaderProgramStencilMask;
    
    private ActivityMain me;

    public MainView(ActivityMain act,
    		int r, int g, int b, int a, int depth, int stencil)
    {
        super(act, r, g, b, a, depth, stencil);

        mFrameCount = 0;
        mObj = new GLPoly4Tex[OBJ_MAX];
        me = act;
    }
    
    public void onPause()
    {
        super.onPause();
    }

    public void onOpenWindow(int w, int h)
    {
        super.onOpenWindow(w, h);
        setupGraphics(w, h);
    }
    
    public void onCloseWindow()
    {
        super.onCloseWindow();
        releaseGraphics();
    }

    public void onFrame()
    {
        super.onFrame();
        setObjects();
        renderFrame();
    }

    /**
     * Positions are in pixels. u_mvpMat transforms a_pos, then x and y are scaled by 2 over the
     * screen size, with y negated, so 0 maps to the screen centre; x = 320 on a 640-wide screen
     * gives clip x 1.0. Texture coordinates are also pixels, divided by u_texSize to reach the 0
     * to 1 range.
     */
    private static final String Poly4Tex_vsh =
    	"\tprecision mediump float;\t\t\t\t\t\t\t\n" +
		"\tattribute vec4 a_pos;\t\t\t\t\t\t\t\t\n" +
		"\tattribute vec2 a_texCoord;\t\t\t\t\t\t\t\n" +
		"\tuniform vec2 u_scrSize;\t\t\t\t\t\t\t\t\n" +
		"\tuniform vec2 u_texSize;\t\t\t\t\t\t\t\t\n" +
		"\tuniform mat4 u_mvpMat;\t\t\t\t\t\t\t\t\n" +
		"\tvarying vec2 v_texCoord;\t\t\t\t\t\t\t\n" +
		"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"\tvoid main()\t\t\t\t\t\t\t\t\t\t\t\n" +
		"\t{\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"\t\tvec4 tmp;\t\t\t\t\t\t\t\t\t\t\n" +
		"\t\ttmp = u_mvpMat * a_pos;\t\t\t\t\t\t\t\n" +
		"\t\tgl_Position.x = (tmp.x *  2.0) / u_scrSize.x;\t\n" +
		"\t\tgl_Position.y = (tmp.y * -2.0) / u_scrSize.y;\t\n" +
		"\t\tgl_Position.z = a_pos.z;\t\t\t\t\t\t\n" +
		"\t\tgl_Position.w = a_pos.w;\t\t\t\t\t\t\n" +
		"\t\tv_texCoord.x = a_texCoord.x / u_texSize.x;\t\t\n" +
		"\t\tv_texCoord.y = a_texCoord.y / u_texSize.y;\t\t\n" +
		"\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\n";

    private static final String Poly4Tex_fsh =
    	"\tprecision mediump float;\t\t\t\t\t\t\n" +
		"\tvarying vec2 v_texCoord;\t\t\t\t\t\t\n" +
		"\tuniform sampler2D u_texUnitId;\t\t\t\t\t\n" +
		"\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"\tvoid main()\t\t\t\t\t\t\t\t\t\t\n" +
		"\t{\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"\t\tvec4 tmp;\t\t\t\t\t\t\t\t\t\n" +
		"\t\ttmp = texture2D(u_texUnitId, v_texCoord);\t\n" +
		"\t\tgl_FragColor = tmp;\t\t\t\t\t\t\t\n" +
		"\t}\t\t\t\t\t\t\t\t\t\t\t\t\n";

    /**
     * Like Poly4Tex_fsh, but it discards texels whose alpha is at or below u_testAlpha. Discarded
     * fragments write neither colour nor stencil, so only the opaque parts of a shape count toward
     * a mask.
     */
    private static final String Poly4TexTestAlpha_fsh =
    	"\tprecision mediump float;\t\t\t\t\t\t\n" +
		"\tvarying vec2 v_texCoord;\t\t\t\t\t\t\n" +
		"\tuniform sampler2D u_texUnitId;\t\t\t\t\t\n" +
		"\tuniform float u_testAlpha;\t\t\t\t\t\t\n" +
		"\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"\tvoid main()\t\t\t\t\t\t\t\t\t\t\n" +
		"\t{\t\t\t\t\t\t\t\t\t\t\t\t\n" +
		"\t\tvec4 tmp;\t\t\t\t\t\t\t\t\t\n" +
		"\t\ttmp = texture2D(u_texUnitId, v_texCoord);\t\n" +
		"\t\tif (tmp.a <= u_testAlpha) {\t\t\t\t\t\n" +
		"\t\t\tdiscard;\t\t\t\t\t\t\t\t\n" +
		"\t\t} else {\t\t\t\t\t\t\t\t\t\n" +
		"\t\t\tgl_FragColor = tmp;\t\t\t\t\t\t\n" +
		"\t\t}\t\t\t\t\t\t\t\t\t\t\t\n" +
		"\t}\t\t\t\t\t\t\t\t\t\t\t\t\n";

    /**
     * Decodes the drawable and wraps it in a GLPoly4Tex bound to sp, replacing whatever was in
     * that slot.
     */
    private void loadObj(int objno, int resno, ShaderProgram sp)
    {
        Bitmap bmp;

        bmp = BitmapFactory.decodeResource(me.getResources(), resno);
        mObj[objno] = new GLPoly4Tex(bmp, sp);
        if (mObj[objno] == null) {
            Log.e(TAG, SUBTAG + ": loadObj(): failed: new GLPoly4Tex()");
        }
    }

    private void drawObj(int objno)
    {
        mObj[objno].draw();
    }

    private void unloadObj(int objno)
    {
        mObj[objno].dispose();
    }

    /**
     * Both programs share the vertex shader and differ only in the fragment shader. If either
     * attach fails, the method returns false before any object is loaded, and the mObj slots stay
     * null.
     */
    public boolean setupGraphics(int w, int h)
    {
    	boolean ret = false;

    	mShaderProgram = new ShaderProgram(w, h);
    	ret = mShaderProgram.attachProgram(Poly4Tex_vsh, Poly4Tex_fsh);
        if (ret == false) {
            Log.e(TAG, SUBTAG + ": setupGraphics(): failed: mShaderProgram");
            return ret;
        }

    	mShaderProgramStencilMask = new ShaderProgram(w, h);
    	ret = mShaderProgramStencilMask.attachProgram(Poly4Tex_vsh, Poly4TexTestAlpha_fsh);
        if (ret == false) {
            Log.e(TAG, SUBTAG + ": setupGraphics(): failed: mShaderProgramStencilMask");
            return ret;
        }

    	// Every object starts on the plain program; renderFrame swaps in the mask program only for
    	// mask draws.
    	loadObj(0, R.drawable.square, mShaderProgram);
    	loadObj(1, R.drawable.star, mShaderProgram);
    	loadObj(2, R.drawable.circle, mShaderProgram);

        return true;
    }

    public boolean releaseGraphics()
    {

    	// Objects are disposed before the programs they were loaded with are detached.
    	unloadObj(0);
    	unloadObj(1);
    	unloadObj(2);

        if (mShaderProgram != null) {
            mShaderProgram.detachProgram();
        }
        if (mShaderProgramStencilMask != null) {
            mShaderProgramStencilMask.detachProgram();
        }

        return true;
    }

    public boolean setObjects()
    {
    	// The angles come from this count. At frame 100 the star is at 100 degrees and the circle
    	// at 400 % 360 = 40, so the circle turns four times as fast.
    	mFrameCount++;

    	mObj[0].mOffsetY = -64;

    	mObj[1].mAngle = mFrameCount % 360;
    	mObj[1].mMagX = 2.0f;
    	mObj[1].mMagY = 2.0f;
    	mObj[1].mOffsetY = 64;
    	
    	mObj[2].mOffsetY = -64;
    	mObj[2].mAngle = mFrameCount * 4 % 360;

        return true;
    }

    public boolean renderFrame()
    {
    	// Stencil is left out of this clear because every beginCreateStencilMask call resets it to
    	// 0 before its pass.
    	GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                | GLES20.GL_DEPTH_BUFFER_BIT);

    	// Pass one: the star's opaque texels raise the stencil to 1. With ref 0, the square is
    	// drawn only where the star did not cover, giving a square with a star-shaped hole.
    	StencilUtil.beginCreateStencilMask();
    	{
        	StencilUtil.prepareInnerStencilMask();
        	mObj[1].mShaderProgram = mShaderProgramStencilMask;
        	drawObj(1);
        	// The plain program must be restored before the visible draw, or the square would also
        	// be alpha-tested.
        	mObj[1].mShaderProgram = mShaderProgram;
        	StencilUtil.endCreateStencilMask(0);
    		drawObj(0);
    	}
    	StencilUtil.clearStencilMask();
    	
    	// Pass two reverses the roles, so the star is drawn only outside the square.
    	StencilUtil.beginCreateStencilMask();
    	{
        	StencilUtil.prepareInnerStencilMask();
        	mObj[0].mShaderProgram = mShaderProgramStencilMask;
        	drawObj(0);
        	mObj[0].mShaderProgram = mShaderProgram;
        	StencilUtil.endCreateStencilMask(0);
    		drawObj(1);
    	}
    	StencilUtil.clearStencilMask();

    	// Pass three counts both shapes. A pixel under opaque texels of both square and star
    	// reaches 2, and a pixel under only one reaches 1, so ref 2 shows the circle only inside
    	// their overlap.
    	StencilUtil.beginCreateStencilMask();
    	{
        	StencilUtil.prepareInnerStencilMask();
        	mObj[0].mShaderProgram = mShaderProgramStencilMask;
        	drawObj(0);
        	mObj[0].mShaderProgram = mShaderProgram;
        	mObj[1].mShaderProgram = mShaderProgramStencilMask;
        	drawObj(1);
        	mObj[1].mShaderProgram = mShaderProgram;
        	StencilUtil.endCreateStencilMask(2);
    		drawObj(2);
    	}
    	StencilUtil.clearStencilMask();
    	
        return true;
    }
}
