package app.view;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The mile pie chart of the membership card, drawn as a ring by the card's GLSurfaceView. The
 * filled arc is (mileValue + pointValue) / maxValue of the ring, from twelve o'clock clockwise.
 * Every drawn frame adds strokeWidth miles to mileValue until the sum reaches maxValue;
 * MembershipCardFragment shows mileValue as the counting number while it renders continuously.
 */
public class PieChartData implements GLSurfaceView.Renderer {
    /** Miles shown so far. Negative until the first frame is drawn, which hides the number. */
    public volatile int mileValue = -1;
    public int pointValue;
    /** The value of the full ring. */
    public int maxValue;
    /** Miles added per frame (チャートの幅), at least 1. */
    public int strokeWidth = 1;
    /** Inner radius of the ring in pixels, known once the surface has a size. */
    public int radius;

    public int outerRadius;
    public static final int SEGMENTS = 120;
    public final FloatBuffer vertices = ByteBuffer.allocateDirect((SEGMENTS + 1) * 4 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // 背景は透明
        gl.glClearColor(0f, 0f, 0f, 0f);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // 1 unit = 1 pixel, origin in the centre
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(-width / 2f, width / 2f, -height / 2f, height / 2f, -1f, 1f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        outerRadius = Math.min(width, height) / 2;
        radius = outerRadius * 85 / 100;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // 描画ごとにマイルを増やす
        if (mileValue < 0) {
            mileValue = 0;
        } else if (mileValue + pointValue < maxValue) {
            mileValue = Math.min(maxValue - pointValue, mileValue + Math.max(strokeWidth, 1));
        }

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glColor4f(0.88f, 0.88f, 0.88f, 1f);
        drawArc(gl, 1f);
        if (maxValue > 0) {
            gl.glColor4f(0.5f, 0f, 0.1f, 1f);
            drawArc(gl, Math.min(1f, (float) (mileValue + pointValue) / maxValue));
        }
    }

    public void drawArc(GL10 gl, float fraction) {
        int steps = Math.round(SEGMENTS * fraction);
        if (steps <= 0) {
            return;
        }
        vertices.clear();
        for (int i = 0; i <= steps; i++) {
            double angle = Math.PI / 2 - 2 * Math.PI * fraction * i / steps;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            vertices.put(cos * outerRadius).put(sin * outerRadius);
            vertices.put(cos * radius).put(sin * radius);
        }
        vertices.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, (steps + 1) * 2);
    }
}
