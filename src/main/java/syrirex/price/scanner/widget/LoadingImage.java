/*
 * Builds a loading indicator from two stacked images: one spins endlessly while the other stays
 * still on top of it. Each constructor creates both ImageViews, adds them to this RelativeLayout,
 * pins them to all four parent edges and then starts the spin through cargarAnimacion, which needs
 * the rotate view to exist already. The first three constructors use the exterior and interior
 * drawables with default sizing; the fourth takes both image resources plus a width and height.
 */
package syrirex.price.scanner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import syrirex.price.scanner.R;

public class LoadingImage extends RelativeLayout {
	
	private Context ctx;
	
	/**
	 * Outer image; the only child that receives the rotation animation.
	 */
	private ImageView rotate;
	
	/**
	 * Inner image, added after rotate so it is drawn above it and never moves.
	 */
	private ImageView fixed;
	
	public LoadingImage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        ctx = context;
        rotate = new ImageView(ctx);
        fixed = new ImageView(ctx);
        
        rotate.setImageResource(R.drawable.exterior);
        fixed.setImageResource(R.drawable.interior);
        
        addView(rotate);
        addView(fixed);
        
        // Only valid after addView: adding a child without parameters gives it default
        // RelativeLayout.LayoutParams, which this cast relies on; read before that,
        // getLayoutParams would return null.
        RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) rotate.getLayoutParams();
        
        // Pinning all four edges makes the image span the whole widget, so both images share one
        // centre and the spin stays centred.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        rotate.setLayoutParams(params);
        
        // The same params object goes to both views, so they keep identical rules and size.
        fixed.setLayoutParams(params);
        
        cargarAnimacion();
	}
	
	public LoadingImage(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        ctx = context;
        rotate = new ImageView(ctx);
        fixed = new ImageView(ctx);
        
        rotate.setImageResource(R.drawable.exterior);
        fixed.setImageResource(R.drawable.interior);
        
        addView(rotate);
        addView(fixed);
        
        RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) rotate.getLayoutParams();
        
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        rotate.setLayoutParams(params);
        
        fixed.setLayoutParams(params);
        
        cargarAnimacion();
	}
	
	public LoadingImage(Context context) {
		super(context);
        ctx = context;
        rotate = new ImageView(ctx);
        fixed = new ImageView(ctx);
        
        rotate.setImageResource(R.drawable.exterior);
        fixed.setImageResource(R.drawable.interior);
        
        addView(rotate);
        addView(fixed);
        
        RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) rotate.getLayoutParams();
        
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        rotate.setLayoutParams(params);
        
        fixed.setLayoutParams(params);
        
        cargarAnimacion();
	}
	
	public LoadingImage(Context context, int posterior, int anterior, int with, int heigth) {
		super(context);
        ctx = context;
        rotate = new ImageView(ctx);
        fixed = new ImageView(ctx);
        
        rotate.setImageResource(posterior);
        fixed.setImageResource(anterior);
        
        // Built directly because these views are added with explicit params instead of receiving
        // defaults from addView.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(with, heigth);
        
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
		// Passing params to addView sets them at insertion, so no getLayoutParams cast is needed
		// here.
		addView(rotate, params);
		addView(fixed, params);
        
        cargarAnimacion();
	}
	
	private void cargarAnimacion() {
		// The rotation comes from the R.anim.rotate resource; forcing INFINITE repeats keeps it
		// spinning whatever count that resource sets. It runs last in each constructor, once both
		// images are in place.
		Animation mRotation = AnimationUtils.loadAnimation(ctx, R.anim.rotate);
		mRotation.setRepeatCount(Animation.INFINITE);
		rotate.startAnimation(mRotation);
	}
	

}
