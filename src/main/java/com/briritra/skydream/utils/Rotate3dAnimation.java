/*
 * Turns a view in 3D about one axis. applyTransformation interpolates the angle and lets a Camera
 * build the rotation matrix. It then shifts the matrix so the turn happens around (centerX,
 * centerY) rather than the view's top-left corner. Any axis value other than 0 or 1 rotates about
 * Z.
 */
package com.briritra.skydream.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 3D翻转动画，axis: 0绕X轴，1绕Y轴，2绕Z轴
 */
public class Rotate3dAnimation extends Animation {
    private final int mAxis;
    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private Camera mCamera;

    public Rotate3dAnimation(int axis, float fromDegrees, float toDegrees, float centerX, float centerY) {
        mAxis = axis;
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, so applyTransformation works only after the framework has
        // called initialize.
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // At interpolatedTime 0.5, a turn from 0 to 90 degrees gives 45.
        float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        // save and restore keep the Camera clear of the previous frame's rotation, so each frame
        // starts from zero.
        mCamera.save();
        if (mAxis == 0) {
            mCamera.rotateX(degrees);
        } else if (mAxis == 1) {
            mCamera.rotateY(degrees);
        } else {
            mCamera.rotateZ(degrees);
        }
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // Moving the pivot to the origin before the rotation and back afterwards keeps (centerX,
        // centerY) fixed while the view turns.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
