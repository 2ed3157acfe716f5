/*
 * Draws an appointment as a custom button: a rounded rectangle filled with a vertical gradient in
 * the appointment's status colors, a thin black border, optional icons, and the customer and
 * service text. drawableStateChanged maps the pressed and focus state to mState and invalidates.
 * onDraw then picks the fill opacity from mState before calling drawCanvasTest and setStroke. All
 * steps share one Paint, so each step resets the shader, alpha, color and style it needs.
 */
package com.evmerex.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.evmerex.beans.BookedAppointments;
import com.evmerex.login.R;

public class ColorButton extends Button { 

	// just for faster notation 
	static final int StateDefault = 0; 
	static final int StateFocused = 1; 
	static final int StatePressed = 2; 
	
	private RectF mRectF = new RectF(); 

	/*
	Holds the appointment details.*/
	private BookedAppointments bAppointments;
	
	private Paint mPaint; 
	private int mState = StateDefault;
	/**
	 * Sizes supplied by the caller: btnHeight decides whether a second text line fits, and
	 * btnWidth sets the wrap width in view mode 3.
	 */
	int btnHeight,btnWidth; 
	int rectCurve = 0;
	/**
	 * Mode 3 draws wrapped multi-line text through a StaticLayout; any other value draws single
	 * lines with drawText.
	 */
	private int iViewMode; 
	
	public ColorButton( Context context, AttributeSet attrs, int defStyle, 
					BookedAppointments bookAppointments, int btnWidth, 
					int btnHeight, int iViewMode) { 
		super(context, attrs, defStyle); 
		
		bAppointments = bookAppointments; 
		this.btnHeight = btnHeight;
		this.btnWidth = btnWidth;
		this.iViewMode = iViewMode;
		mPaint = new Paint(); 
		mPaint.setAntiAlias(true); 
		mPaint.setDither(true); 
		// Setting a listener, even an empty one, makes the button clickable, so touches change its
		// pressed state and reach drawableStateChanged.
		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		this.setBackgroundColor(Color.TRANSPARENT); 
		this.rectCurve = 4;
		
	}

	
	@Override 
	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas); 

		int iColors[] = new int[] {CommonFunctions.getLightColor(bAppointments.getSrtStatus(), 255),
									CommonFunctions.getColor(bAppointments.getSrtStatus(), 255)};
		// With these stops and CLAMP, the light color at the top blends into the base color
		// halfway down, and the lower half stays solid base color; for a clip 40 px high the blend
		// ends at y 20.
		float iStops[] = {0, 0.5f};
		
		// Start and end share the same x, so the gradient runs only vertically, from the clip top
		// to its bottom.
		LinearGradient lGradient = new LinearGradient(canvas.getClipBounds().right - canvas.getClipBounds().left, canvas.getClipBounds().top,
										canvas.getClipBounds().right - canvas.getClipBounds().left, canvas.getClipBounds().bottom,
										iColors, iStops, Shader.TileMode.CLAMP);

		// fill your rect, depending on the state
		switch (mState) {

		// Idle buttons draw the fill at alpha 187 of 255; the focused and pressed cases below
		// repeat the same steps fully opaque.
		case StateDefault:
			// semi transparent
			mPaint.setAlpha(187);

			// Set the gradient to draw in to paint.
			mPaint.setShader(lGradient);
			mPaint.setStyle(Paint.Style.FILL);
			
			// The fill is inset 2 px on three sides and 4 px at the bottom; setStroke draws the
			// border 1 px further out, so it wraps the fill.
			mRectF.set(canvas.getClipBounds().left + 2, canvas.getClipBounds().top + 2, 
					canvas.getClipBounds().right - 2, canvas.getClipBounds().bottom - 4);

			// you need to draw the rounded corners manually
			canvas.drawRoundRect(mRectF, rectCurve, rectCurve, mPaint);
			
			drawCanvasTest(canvas);
			
			//Add border to button
			setStroke(canvas);
			
			break;
			
		case StateFocused:
			mPaint.setAlpha(255);
			mPaint.setShader(lGradient);
			mPaint.setStyle(Paint.Style.FILL);
			
			mRectF.set(canvas.getClipBounds().left + 2, canvas.getClipBounds().top + 2, 
					canvas.getClipBounds().right - 2, canvas.getClipBounds().bottom - 4);

			canvas.drawRoundRect(mRectF, rectCurve, rectCurve, mPaint);
			
			
			drawCanvasTest(canvas);
			
			//Add border to button
			setStroke(canvas);
			
			break;
			
		case StatePressed:
			mPaint.setAlpha(255);
			mPaint.setShader(lGradient);
			mPaint.setStyle(Paint.Style.FILL);
			
			mRectF.set(canvas.getClipBounds().left + 2, canvas.getClipBounds().top + 2, 
					canvas.getClipBounds().right - 2, canvas.getClipBounds().bottom - 4);

			canvas.drawRoundRect(mRectF, rectCurve, rectCurve, mPaint);
			
		
			drawCanvasTest(canvas);
			
			//Add border to button
			setStroke(canvas);
			
			break;
		}
		

	} 

	/**
	 * Traces a 1 px black rounded outline. Black and STROKE stay on the shared paint afterwards,
	 * which is why onDraw sets alpha, shader and style again before each fill.
	 */
	private void setStroke(Canvas canvas)
	{
		mPaint.setAlpha(255);
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(1);
		mPaint.setStyle(Paint.Style.STROKE);
		mRectF.set(canvas.getClipBounds().left + 1, canvas.getClipBounds().top + 1, 
				canvas.getClipBounds().right - 1, canvas.getClipBounds().bottom - 3);
		canvas.drawRoundRect(mRectF, rectCurve, rectCurve, mPaint);
	}
	
	/**
	 * Places up to three icons in a row starting at x 3, advancing iLeft past each one, with a
	 * smaller step when another icon follows. With outcall, gender and rule id all set, the icons
	 * land at 3, 26 and 44 and the text starts at 60.
	 */
	private void drawCanvasTest(Canvas canvas)
	{
		// dont use a shader on the text
		mPaint.setShader(null);
		int iLeft = 3;
		
		//Outcall Option
		if(bAppointments.getOutcallType() > 0) {
			canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.outcall),  canvas.getClipBounds().left + iLeft, 
																	canvas.getClipBounds().top  + 4 , mPaint);
			iLeft += bAppointments.getiGenderInfo() != 0 ? 23 : 25;
		}
			
		//Display Sex
		if(bAppointments.getiGenderInfo() != 0) {
			// A gender value of 1 picks the male icon; any other non-zero value picks the female
			// icon.
			canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), (bAppointments.getiGenderInfo() == 1)
														   ? R.drawable.user_male : R.drawable.user_female),
															canvas.getClipBounds().left + iLeft, canvas.getClipBounds().top  + 4 , mPaint);
			iLeft += bAppointments.getLngRuleID() != 0 ? 18 : 20;
		}
		
		//General / Specific Option Green Dot
		if(bAppointments.getLngRuleID() != 0) {
			canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.greendot),  canvas.getClipBounds().left + iLeft, 
										canvas.getClipBounds().top  + 4 , mPaint);
			iLeft += 16;
		}
		// select text color
		mPaint.setColor(Color.DKGRAY);
		mPaint.setFakeBoldText(true);
		
		
		if(iViewMode == 3)
		{
			
			/*
			 * Calculate the layout Top Position according to the Outcall and Gender icons.
			 */
			int iTop  = canvas.getClipBounds().top + 3;
			
			// If any icon was drawn, the text block starts at y 21, below the icon row, and
			// returns to the left margin.
			if(iLeft > 3){
				iTop = 21;
			}
			iLeft =  3 ;
			
			if(CommonFunctions.isTablet(getContext())) {
				// set text size
				mPaint.setTextSize(12);
			} else {
				// set text size
				mPaint.setTextSize(8);
			}
			
			
			mPaint.setFakeBoldText(false);
    		
 
			String text ;
			// Personal time off shows only the service name.
			if(bAppointments.getSrtStatus()==CommonFunctions.AppointmentStatus.PersonalOff) {
				text = bAppointments.getStrServiceName(); 
			} else {
				text = bAppointments.getStrCustomerName() + "\n"
						+"\n"+
						bAppointments.getStrServiceName();
			}
			
			TextPaint textPaint = new TextPaint(mPaint);
 
			// Wraps the text to btnWidth minus 4 px with normal line spacing; the layout draws at
			// the canvas origin, so the translate below positions it.
			StaticLayout textLayout = new StaticLayout(
					text, textPaint, btnWidth - 4, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
			canvas.translate(iLeft, iTop);
			textLayout.draw(canvas);  
		}
		else
		{
			// Outside mode 3, tablets use size 14 and phones keep the paint's current text size.
			if(CommonFunctions.isTablet(getContext())) {
				// set text size
				mPaint.setTextSize(14);
			}
			
			// add text
			if(bAppointments.getSrtStatus() == CommonFunctions.AppointmentStatus.PersonalOff) {
				canvas.drawText(bAppointments.getStrServiceName(), canvas.getClipBounds().left + iLeft, 
							canvas.getClipBounds().top + 15, mPaint);
			} else {
				canvas.drawText(bAppointments.getStrCustomerName(), canvas.getClipBounds().left + iLeft, 
						canvas.getClipBounds().top + 15, mPaint);
				// Only buttons taller than 33 px get a second line with the service name. Its
				// baseline sits 30 px below the top, or 33 px on tablets.
				if(btnHeight > 33){
					int top = canvas.getClipBounds().top +30;
					mPaint.setFakeBoldText(false);
					
					if(CommonFunctions.isTablet(getContext()) )
					{
						top +=3;
					}
					
					String strServiceName = bAppointments.getStrServiceName();

					canvas.drawText(strServiceName, 
					canvas.getClipBounds().left + iLeft, 
					top, mPaint);
				}
			}
			
			
		}
		
	}

	@Override 
	protected void drawableStateChanged() { 
		// remember to always call super 
		super.drawableStateChanged(); 

		// Pressed takes precedence over focus when both hold.
		if(isPressed()) 
			mState = StatePressed; 
		else if(hasFocus()) 
			mState = StateFocused; 
		else 
			mState = StateDefault; 

		// will force a 
		// onDraw to happen 
		invalidate(); 
	} 

}
