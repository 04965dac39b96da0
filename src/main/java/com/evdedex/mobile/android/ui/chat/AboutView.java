/*
 * Builds a scrollable about screen entirely in code. The constructor fills a TableLayout with the
 * logo, a beta invitation, an email label and input, a "Learn More" button, a black divider and a
 * two-row details table, then adds it as the ScrollView's child. Paddings are given in dp through
 * PxDpConverter. Private helpers create black text views, optionally bold, and centered table-row
 * layout params. Subclasses must supply aboutViewCancelClicked.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.ui.PxDpConverter;

import java.io.IOException;
import java.io.InputStream;

/**
 * The whole view tree is built in the constructor, so an instance is complete once constructed.
 */
public abstract class AboutView extends ScrollView {

	/**
	 * Assigned by newEditTextView while the constructor builds the email row.
	 */
	private EditText textEdit;
	/**
	 * Used for every dp padding set in the constructor.
	 */
	private PxDpConverter pxDp;
	private Button submit;


	public AboutView(Activity activity) {
		super(activity);

		pxDp = new PxDpConverter(activity);

        TableLayout about = new TableLayout(activity);
		// These params are for the ScrollView itself and fill the parent in both directions; how
		// they are read depends on the parent's layout type.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		this.setLayoutParams(layoutParams);
        // Marking the single column both shrinkable and stretchable makes it fill the table width
        // and wrap long text instead of running past the edge.
        about.setColumnShrinkable(0, true);
        about.setColumnStretchable(0, true);

        // 	0.) add evdedex logo
		TableRow row0= new TableRow(activity);
        ImageView image = new ImageView(getContext());
        image.setImageBitmap(getLogoBitmap());
        pxDp.setPaddingDp(image, 2.5f, 2.5f, 2.5f, 2.5f);
        row0.addView(image, newCenterLayout());
        about.addView(row0);

        //	1.) add developer beta
        TableRow row1= new TableRow(activity);
        row1.addView(newTextView("Are you a developer? Join our beta:",Typeface.BOLD, activity), newCenterLayout());
        about.addView(row1);

        //	2.) email title
		TableRow row2 = new TableRow(activity);
		row2.addView(newTextView("Your Email Address:", Typeface.NORMAL, activity), newCenterLayout());
		about.addView(row2);

        //	3.) email input
		TableRow row4 = new TableRow(activity);
		row4.addView(newEditTextView(activity));
		// The 5 dp top padding separates the input from its label; the button row below uses the
		// same gap.
		pxDp.setPaddingDp(row4, 0,5 ,0,0);
		about.addView(row4);

		//sign up button
		submit = new Button(activity);
		submit.setText("Learn More");
		submit.setClickable(true);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LPMobileLog.d("about signup button clicked");

			}
		});
		TableRow row5 = new TableRow(activity);
		row5.addView(submit);
		pxDp.setPaddingDp(row5, 0, 5, 0, 0);
		about.addView(row5);




        //	4.) black line
        View ruler = new View(activity);
        ruler.setBackgroundColor(Color.BLACK);
        // The divider sits directly in the table rather than in a TableRow; its height of 2 is raw
        // pixels, not dp, so its thickness varies with screen density.
        about.addView(ruler, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 2));

        // 5.) Details table
		TableRow row6 = new TableRow(activity);
		row6.addView(detailsTable(activity));
		about.addView(row6);
  
        // Puts 10 dp on all four sides of the outer table, inside the scroll view.
        pxDp.setPaddingDp(about, 10, 10,10,10);

        
        //Set into the parent
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.addView(about,l);
	}

	/**
	 * Each of the two rows pairs a one-character marker with a content block from aboutInfo or
	 * aboutControl.
	 */
	private View detailsTable(Context activity) {
        TableLayout about = new TableLayout(activity);
        

        TableRow row1= new TableRow(activity);
        TextView plus = new TextView(activity);
        plus.setText("+");
        row1.addView(plus);
		row1.addView(aboutInfo(activity));
		about.addView(row1);
        
        
        TableRow row2= new TableRow(activity);
        TextView circle= new TextView(activity);
        circle.setText("C");
        row2.addView(circle);
		row2.addView(aboutControl(activity));
		about.addView(row2);


		return about;
	}

	private View aboutInfo(Context activity) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(android.widget.LinearLayout.VERTICAL);
		layout.addView(newTextView("About LP Mobile", Typeface.BOLD, activity));
		
		TextView detail = (TextView)newTextView("LP Mobile enables developers to easily integrate " +
				"live chat with visual feedback into any mobile application.  It is all done with a simple SDK and one line of code.", activity);
		detail.setScrollContainer(false);
		// Full width with wrap-content height lets the long description wrap across the row.
		layout.addView(detail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	
	/**
	 * The header's manual id 1000 is what the BELOW rule refers to, placing the detail text (id
	 * 1001) under it; the ids only need to be unique within this RelativeLayout.
	 */
	private View aboutControl(Context activity) {
		RelativeLayout layout = new RelativeLayout(activity);
		View header = newTextView("Can agents control my device?", Typeface.BOLD, activity);
		header.setId(1000);
		View detail = newTextView("LP Mobile agents are only able to interact " +
				"with the app that you're in & only if you accept or initiate a help session." +
				"  Ending the session ends the access the agent has to your app.", activity);
		detail.setId(1001);
		layout.addView(header);
		RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams2.addRule(RelativeLayout.BELOW, 1000);
        layout.addView(detail,relativeParams2);
		return layout;
	}


	/**
	 * Reads LIOFullLogo.png from LPMobileResource's package on the classpath; an error on close is
	 * ignored because the bitmap has already been decoded.
	 */
	private Bitmap getLogoBitmap() {
		InputStream is = LPMobileResource.class.getResourceAsStream("LIOFullLogo.png");
		Bitmap logo = BitmapFactory.decodeStream(is);
		try {
			if (is != null) is.close();
		} catch (IOException e) {}
		return logo;
	}
	
	abstract public void aboutViewCancelClicked();
	
	
	private ViewGroup.LayoutParams alignRight() {
		TableRow.LayoutParams layout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.RIGHT;
		return layout;
	}


	/**
	 * Keeps the created input in textEdit as well as returning it for the row.
	 */
	private View newEditTextView(Context context) {
		textEdit = new EditText(context);
		return textEdit;

	}


	private ViewGroup.LayoutParams newCenterLayout() {
		TableRow.LayoutParams layout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.FILL_PARENT);
		layout.gravity = Gravity.CENTER;
		return layout;
	}

	/**
	 * Keeps the default typeface; the overload below sets a style such as Typeface.BOLD. Both set
	 * black text.
	 */
	private View newTextView(String string, Context context) {
		TextView textView = new TextView(context);
		textView.setText(string);
		textView.setTextColor(Color.BLACK);
		return textView;
	}

	private View newTextView(String string, int typeface, Context context) {
		TextView textView = new TextView(context);
		textView.setTypeface(null, typeface);
		textView.setText(string);
		textView.setTextColor(Color.BLACK);
		return textView;
	}




}
