/*
 * Turns typed text into an image in which chosen chemical element symbols appear as drawn tiles,
 * optionally over a background picture, and saves the result as a file or as the wallpaper. Each
 * edit runs buildArray, which finds every one- to three-letter piece of the text that matches a
 * symbol, fills the parallel selection lists behind the on-screen list and then calls buildOutput.
 * buildOutputBitmap then renders the checked matches as tiles and the rest as text lines into the
 * Mosaic moOut. A loaded picture sits in bmPict and is panned and zoomed through workMatrix, while
 * fImgZoom and fOrigZoom stay 0 as long as no picture is loaded, which several methods test.
 * Saving first runs mergeTextImage, which redraws the text at the picture's scale into bmPict and
 * crops it, then writes the file or sets the wallpaper and calls resetImage; dialog answers travel
 * through bOk and diaType to onDismiss, which continues the save.
 */
package com.eltera.brel;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.brel.download.FontManager;
import com.eltera.brel.download.SingleMediaScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * A list activity: its list shows the element matches, its touch handler pans and zooms the
 * picture, and its dismiss handler completes saves once a dialog closes. Most state lives in
 * fields shared by the methods below rather than being passed between them.
 */
public class BBElements extends ListActivity implements View.OnTouchListener, DialogInterface.OnDismissListener {
	public final boolean DEBUGGING	= false;
	final String LOGTAG				= "BREL";
	final boolean _TODO_			= false;

	final float fMAX_ZOOM			= 10.0f;							// maximum Zoom factor
	final float ELEM_FONT			= 0.66f;							// ratio of font height to area height
	final float ELEM_ANUM			= 0.25f;							// ratio of atomnumber height to font height
	final float ELEM_REST			= 0.17f;							// ratio of mass height to font height
	final float ELEM_BOTT			= 0.73f;							// element symbol baseline measured from the top
	/**
	 * Worked numbers for a 100-pixel tile: text size 66, baseline 73 pixels down, atomic number
	 * size 16.5, mass size about 11.2, and with shadows on an offset of 1.5 and a blur radius of
	 * 0.75.
	 */
	final float SHADOW_PART			= 44.0f;							// shadow offset is total font height divided by this parameter, radius half of it
	private char cDecSep;												// local decimal separator
	/**
	 * Request code for the picture chooser; onActivityResult tells it apart from the MENU_ codes,
	 * which startPrefMenu also sends as request codes.
	 */
	private static final int SELECT_PICTURE	= 1;						// for the loadfile intent
	private static final int MENU_FONT		= 3;						// for the preferences menu
	private static final int MENU_ICON		= 4;						// for the preferences menu
	private static final int MENU_FILE		= 2;						// for the preferences menu
	private static final int MENU_WALL		= 5;						// for the wallpaper settings

	/**
	 * When a preference screen returns this code, onActivityResult reads the new values and opens
	 * the same screen again instead of rebuilding the output.
	 */
	private static final int RESULT_RESHOW = 1;							// result code asking to reshow the preferences menu

	/**
	 * Keys into the default shared preferences. Colors and the icon background are stored as
	 * decimal integer strings, the box size as an int percentage.
	 */
	private static final String KEY_FILETYPE	= "sFileTypePref";
	private static final String KEY_SAVEPATH	= "sSavePathPref";
	private static final String KEY_BOXSIZE		= "iFontSizePref";
	private static final String KEY_AUTOSIZE	= "bAutoSizePref";
	private static final String KEY_FONTCOLOR	= "iFontColorPref";
	private static final String KEY_FONTBCOLOR	= "iFontBColorPref";
	private static final String KEY_FONTTYPE	= "sFontTypePref";
	private static final String KEY_FONTSTYLE	= "sFontStylePref";
	private static final String KEY_FONTALIGN	= "sFontAlignPref";
	private static final String KEY_FONTSHAD	= "bShadPref";
	private static final String KEY_ICONFG		= "sIconShinePref";
	private static final String KEY_ICONBG		= "riIconBGPref";
	private static final String KEY_ICONCOLOR	= "iIconColorPref";
	private static final String KEY_ICONBCOLOR	= "iIconBColorPref";
	private static final String KEY_ICONTYPE	= "sIconTypePref";
	private static final String KEY_IMAGEQ		= "sJpgQualityPref";
	private static final String KEY_SHOWFSDIAL	= "bSaveDialogPref";
	private static final String KEY_SHOWWPDIAL	= "bSetWpDialogPref";
	/**
	 * iMaxX is the screen width and iMaxY half the screen height; iOutY is the height given to the
	 * output views by adjustViewHeights and does not exceed iMaxY.
	 */
	int iMaxX, iMaxY, iOutY;											// screen size and hence max size used image, output height
	private int iBoxSize, iFontColor, iFontBColor;						// element size, text color and background color
	private int iIconColor, iIconBColor, iJpgQual;						// icon color, icon background color and image quality
	/**
	 * Equals iMaxY / 2; the slider sets iBoxSize to a percentage of it, so an 800-pixel-high
	 * screen gives iMaxY 400, iMaxBoxSize 200 and, at the default 33 percent, a 66-pixel tile.
	 */
	private int iMaxBoxSize;											// maximum element size
	/**
	 * Drawable resource ids chosen in the icon settings; 0 stands for none, and setPrefs then
	 * keeps bmBgIcon and bmShine null.
	 */
	private int riBgIcon = 0, riFgIcon = 0;								// id of Bg icon and Fg shading 
	private int iSysDensity;											// system density

	/**
	 * Tells onDismiss which action the closed dialog belongs to; it is set just before the
	 * matching dialog is shown.
	 */
	private DIALOG_TYPE diaType = DIALOG_TYPE.UNDEFINED;				// save resets dialog
	/**
	 * iStyle holds Typeface style bits; iAlign holds Gravity.LEFT, Gravity.RIGHT or
	 * Gravity.CENTER_HORIZONTAL.
	 */
	private int iStyle = 0, iAlign = 0;									// font style and alignment
	private boolean bFontShadow, bAutoSize, bShowFSDial, bShowWPDial;	// font shadow, auto sizing and dialog flags

	/**
	 * Size of the picture after any sampling or out-of-memory halving, before padding; both are 0
	 * while no picture is loaded.
	 */
	int iNativeX, iNativeY;												// image native size (pre zoom)

	final Random myRandom = new Random();								// random number generator
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");	// for output files
	private GEST_MODE gestMode = GEST_MODE.NONE;						// for editing images
	private ICON_TYPE stIcon = ICON_TYPE.BASIC_ICON;					// type of icon generated
	private DecimalFormat df2 = new DecimalFormat("#.##");				// for debugging prints
	private DecimalFormat df3 = new DecimalFormat("#.###");				// for zoom messages
	private Drawable drWall;											// for assessing the wallpaper
	private ActivityManager.MemoryInfo miSys;							// system memory
	private ActivityManager amSys;										// system manager
	private BitmapFactory.Options bfCheckOpts;							// used during checking original image
	private BitmapFactory.Options bfImportOpts;							// used during loading images
	private DisplayMetrics dm;											// screen size
	/**
	 * fImgZoom is the picture's on-screen scale and stays 0 while no picture is loaded, which
	 * onTouch and toggleMask use as the test for a picture; fTxtZoom is the text scale and is at
	 * least 1.
	 */
	float fImgZoom = 0.0f, fTxtZoom = 1.0f;								// image and output zoom factor
	/**
	 * Fit-to-screen scale found when the picture was decoded; 0 marks no picture for the zoom
	 * buttons and for mergeTextImage.
	 */
	float fOrigZoom;													// zoom factor after loading the image
	private float fDensMult;											// density multiplier
	boolean bWpScale;
	/**
	 * Taken from WallpaperManager and raised to at least 1; saved wallpapers are made at least
	 * this large.
	 */
	int iWpDesX, iWpDesY;												// desired wallpaper size
	/**
	 * Cycled by toggleMask through 0, 1 and 2: 0 draws no mask, 1 a light shade and 2 a darker
	 * one, and mergeTextImage cuts a window two screens wide for 1 and one screen wide for 2.
	 */
	private int iWpMaskType;											// wallpaper mask type
	/**
	 * workMatrix is applied to the picture and its mask; saveMatrix is the copy taken when a
	 * gesture starts, and each move is applied to that copy afresh.
	 */
	Matrix workMatrix = new Matrix();									// image modification matrix
	Matrix saveMatrix = new Matrix();									// image modification saved matrix
	/**
	 * Scales and centers the rendered text in myBmTxt; rebuilt by centerText.
	 */
	Matrix textMatrix = new Matrix();									// text placement matrix
	/* Scaling related elements */
	PointF pfStart = new PointF();										// drag action related item
	/**
	 * pfStart is where the drag began, pfMid the midpoint of the two fingers when a pinch began,
	 * and fOldDist their spacing then; a pinch's scale is the current spacing divided by fOldDist.
	 */
	PointF pfMid = new PointF();										// zoom action related item
	float fOldDist = 1.0f;												// zoom action related item

	/* Application debugging related elements */
	private TextView tvTest;											// debug output
	/* User input related elements */
	private EditText myEdit;											// editor
	private ImageButton loadButton, saveButton, ibZoomIn, ibZoomOut;	// action buttons
	private Button btnWall;												// for wallpaper modification
	private SeekBar sbBoxSize;											// element size adjustment

	/* Alert dialogs for buttons */
	private AlertDialog adElemInfo, adOkCanc;							// for text dialogs
	/**
	 * Cleared before a dialog is shown and set by its OK button; onDismiss acts only when it is
	 * true.
	 */
	private boolean bOk;												// result of dialog
	/* Bitmap related elements */
	private Bitmap bmPict, bmMask, bmShine, bmBgIcon;					// graphics related items
	private Paint paText, paIcon;
	private String sLastImage;											// path and name of last input file
	/**
	 * Collects the tiles and text pieces produced by buildOutputBitmap and supplies the text
	 * bitmap and its sizes.
	 */
	private Mosaic moOut;												// mosaic for icons and text lines

	/* List related elements */
	private ListView lvElems;											// for the elements list
	/**
	 * Adapter over selData, so changes to selData show after notifyDataSetChanged or a new
	 * setListAdapter.
	 */
	private ArrayAdapter<String> myAdapter;								// for elements list
	/**
	 * selData, selIndex, selMark and selWarn are parallel: entry i is one symbol match, with its
	 * list label, its start in the text, whether it is checked, and whether its overlap warning
	 * was already shown.
	 */
	private ArrayList<String> selData;									// for elements list
	private ArrayList<Integer> selIndex;								// for elements list
	private ArrayList<Boolean> selMark, selWarn;						// for elements list 
	/**
	 * Filled by getFonts with one slot per base font; being static, they can be read without an
	 * instance of this activity.
	 */
	protected static CharSequence[] entries;							// fontmanager entries (data level)
	protected static String entry;
	protected static CharSequence[] entrytext;							// fontmanager entries (text level)
	protected static CharSequence[] entryValues;						// fontmanager entries (value level)
	protected static boolean[] entryBold;								// fontmanager entries (bold flags)
	protected static boolean[] entryItal;								// fontmanager entries (italic flags)
	protected static boolean[] entryItBo;								// fontmanager entries (italic + bold flags)

	/* Misc. related elements */
	private AlertDialog adFileSave;										// for the file name
	private EditText etFileSave;										// for the file name
	private ImageView myPict, ivWall, myBmTxt, ivMask;					// composite image preview
	private InputMethodManager immMain;									// IME
	private SharedPreferences myPrefs;									// all user preferences
	/**
	 * Indexed by element in the order of the resource arrays; index plus one is shown as the
	 * atomic number.
	 */
	private String[] elemName, elemSymb, elemMass;						// element properties lists
	private String[] elemOxid, elemShel, elemElec;						// element properties lists
	/**
	 * How often each element matched in the current text; buildItem uses it to add a [n] counter
	 * to repeated labels.
	 */
	private int[] elemCount;											// element count lists
	/**
	 * Font names keyed by font file path, as returned by FontManager.
	 */
	private HashMap<String, String> hmFonts;							// list of fonts found
	private LinearLayout myScreen, llTest;
	/**
	 * sLastElems is the comma-joined lowercase symbol list of the previous scan, compared with the
	 * new one in buildArray.
	 */
	private String sSavePath, sFileSave, sFileType, sLastElems; 
	private TextView myBack, tvEmpty;									// backgrounds for edit and elems window
	private View vButtons;
	private Typeface tfFontType;
	private WallpaperManager wpmMngr;									// wallpaper manager itself
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		tvTest = (TextView) findViewById(R.id.testout);
		lvElems = getListView();
		// Returning true consumes the long press, so the short click that toggles the mark does
		// not also fire.
		lvElems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapterView, View v, int pos, long id) {
				onListLongItemClick(v, pos, id);
				return true;
			}
		});
		immMain = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		/* Read locale decimal separator */
		cDecSep = ((DecimalFormat) NumberFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();

		/* Determine system density */
		DisplayMetrics dmDisplay = getResources().getDisplayMetrics();
		fDensMult = dmDisplay.density;
		iSysDensity = dmDisplay.densityDpi;
		String sDensity = "UNKNOWN";
		// The density label only goes to the debug log.
		switch (iSysDensity) {
		case DisplayMetrics.DENSITY_LOW:
			sDensity = "LOW";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			sDensity = "MEDIUM";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			sDensity = "HIGH";
			break;
		}
		log("fDensMult, iSysDensity, DENSITY: " + fDensMult + ", " + iSysDensity + ", " + sDensity);
		log("xdpi, ydpi: " + dmDisplay.xdpi + ", " + dmDisplay.ydpi);

		/* Set up memory monitoring objects */
		miSys = new ActivityManager.MemoryInfo();
		amSys = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

		/* Set up loading graphics objects */
		bfCheckOpts = new BitmapFactory.Options();
		// Both option sets use the system density as source, target and screen density, so
		// decoding does not rescale; bfCheckOpts only reports the size in outWidth and outHeight.
		bfCheckOpts.inJustDecodeBounds = true;		// don't load the image but just query size etc. 
		bfCheckOpts.inScaled = false;				// this avoids the system guessing the original image size 
		bfCheckOpts.inDensity = iSysDensity;
		bfCheckOpts.inTargetDensity = iSysDensity;
		bfCheckOpts.inScreenDensity = iSysDensity;
		bfCheckOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// bfImportOpts is also used for the icon resources in setPrefs, so its sample size has to
		// be 1 outside loadImage.
		bfImportOpts = new BitmapFactory.Options();
		bfImportOpts.inJustDecodeBounds = false;	// import image when sampling
		bfImportOpts.inScaled = false;				// this avoids the system guessing the original image size 
		bfImportOpts.inDensity = iSysDensity;
		bfImportOpts.inTargetDensity = iSysDensity;
		bfImportOpts.inScreenDensity = iSysDensity;
		bfImportOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		paIcon = new Paint();
		paIcon.setAntiAlias(true);		// to improve shadows stippling and rotation
		paText = new Paint();
		paText.setAntiAlias(true);		// to improve shadows stippling and rotation

		/* Link to the user-defined editor */
		myScreen = (LinearLayout) findViewById(R.id.mainscreen);
		myEdit = (EditText) findViewById(R.id.editText1);
		// Every change to the text reruns the symbol scan and rebuilds the output.
		myEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable sEdit) {
				buildArray();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		/* Link to the load button and add the long push action to load the wallpaper */
		loadButton = (ImageButton) findViewById(R.id.ibtn_load);
		loadButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				onLoadButtonLongClick(v);
				return true;
			}
		});

		/* Link to the save button, disable and add the long push for setting the wallpaper */
		saveButton = (ImageButton) findViewById(R.id.ibtn_save);
		// Stays disabled until buildArray finds non-blank text.
		saveButton.setEnabled(false);
		saveButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				onSaveButtonLongClick(v);
				return true;
			}
		});

		/* Link to the Output composite image */

		myBack = (TextView) findViewById(R.id.tvback);
		llTest = (LinearLayout) findViewById(R.id.ll4test);
		tvEmpty = (TextView) findViewById(android.R.id.empty);
		// The touch handler passes events on for tvEmpty, myPict and vButtons and handles gestures
		// only for myBmTxt.
		tvEmpty.setOnTouchListener(this);
		myBmTxt = (ImageView) findViewById(R.id.ivtext);
		myBmTxt.setOnTouchListener(this);
		myPict = (ImageView) findViewById(R.id.ivoutput);
		myPict.setOnTouchListener(this);
		ivMask = (ImageView) findViewById(R.id.ivmask);
		vButtons = findViewById(R.id.vbuttons);
		vButtons.setOnTouchListener(this);

		/* Link to the button deciding whether to show the (cropped) wallpaper window */
		ivWall = (ImageView) findViewById(R.id.iv_wall);
		btnWall = (Button) findViewById(R.id.btn_wall);
		// A long press on the mask button drops the picture.
		btnWall.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				resetImage();
				return true;
			}
		});
		// Null puts the mask into mode 0; fImgZoom is still 0, so this goes through setTextMask.
		toggleMask(null);

		/* Initialize all variables and states */
		sLastElems = "";

		/* Set up the mosaic for icons and text lines */
		moOut = new Mosaic(this); 

		/* Set up size adjustment */
		sbBoxSize = (SeekBar) findViewById(R.id.seekBar1);
		// Set before the listener is attached, so this stores no preference; setPrefs later moves
		// the slider to the stored value.
		sbBoxSize.setProgress(33); 
		sbBoxSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// While the slider is disabled, that is while the text is blank, any move is undone by
			// restoring the stored value. Otherwise the value is held at 10 or more, stored, and
			// turned into iBoxSize: with iMaxBoxSize 200, a drag to 5 snaps to 10 and gives 20
			// pixels. Only moves by the user rebuild the output; calls from setPrefs just update
			// the size.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (sbBoxSize.isEnabled()) {
					if (seekBar.getProgress() < 10) {
						seekBar.setProgress(10);
					}
					setPref(KEY_BOXSIZE, seekBar.getProgress());
					iBoxSize = iMaxBoxSize * seekBar.getProgress() / 100;
					if (fromUser) {
						buildOutput();
					}
				} else {
					seekBar.setProgress(myPrefs.getInt(KEY_BOXSIZE, 33));
				}
			}

		});

		/* Set up zoom buttons */
		ibZoomIn = (ImageButton) findViewById(R.id.ibtn_zoomin);
		// A long press here sets one screen pixel per picture pixel; a long press on the zoom-out
		// button returns to the fit scale.
		ibZoomIn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				zoomMax(v);
				return true;
			}
		});

		ibZoomOut = (ImageButton) findViewById(R.id.ibtn_zoomout);
		ibZoomOut.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				zoomReset(v);
				return true;
			}
		});

		/* Prepare element data information */
		elemSymb = getResources().getStringArray(R.array.elemSymb_array);
		elemName = getResources().getStringArray(R.array.elemName_array);
		elemMass = getResources().getStringArray(R.array.elemMass_array);
		elemOxid = getResources().getStringArray(R.array.elemOxid_array);
		elemShel = getResources().getStringArray(R.array.elemShel_array);
		elemElec = getResources().getStringArray(R.array.elemElec_array);
		elemCount = new int[elemSymb.length];

		selData = new ArrayList<String>();
		selIndex = new ArrayList<Integer>();
		selMark = new ArrayList<Boolean>();
		selWarn = new ArrayList<Boolean>();

		/* Reset to scrollable elements list */
		myAdapter = new ArrayAdapter<String>(this, R.layout.multiple_choice, R.id.text, selData);
		setListAdapter(myAdapter);

		/* Determine the maximum usable size availabe for the image */
		dm = new DisplayMetrics();
		// Half the screen height is the output area, and the tile size can reach half of that.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iMaxX = dm.widthPixels;
		iMaxY = dm.heightPixels / 2;
		iMaxBoxSize = iMaxY / 2; // Maximum adjustable element size
		wpmMngr = WallpaperManager.getInstance(this);
		iWpDesX = Math.max(1, wpmMngr.getDesiredMinimumWidth());
		iWpDesY = Math.max(1, wpmMngr.getDesiredMinimumHeight());
		bWpScale = (iWpDesX*iWpDesX != 1);

		/* Initialize preferences and process them */
		PreferenceManager.setDefaultValues(this, R.xml.filepreferences, true);
		PreferenceManager.setDefaultValues(this, R.xml.fontpreferences, true);
		PreferenceManager.setDefaultValues(this, R.xml.iconpreferences, true);
		myPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Fonts are enumerated before the font settings are read. setPrefs(MENU_FONT) moves the
		// slider, whose listener needs myPrefs, and setPrefs(MENU_ICON) decodes resources with
		// bfImportOpts, so both must be set up by now.
		getFonts();
		setPrefs(MENU_FILE);
		setPrefs(MENU_FONT);
		setPrefs(MENU_WALL);
		setPrefs(MENU_ICON);

		// Clearing the text fires the watcher, so buildArray disables the save button and the
		// slider before resetImage copies that state to the wall button.
		myEdit.setText("");
		resetImage();

		// create alert dialog (to show the elements info)
		adElemInfo = new AlertDialog.Builder(BBElements.this).create();
		adElemInfo.setTitle(getString(R.string.elem_dia_title));
		/* Prepare an OK button */
		adElemInfo.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// create alert dialog (to ask for saving unto external storage)
		adFileSave = new AlertDialog.Builder(BBElements.this).create();
		adFileSave.setTitle(getString(R.string.save_dia_title));
		adFileSave.setIcon(R.drawable.ic_menu_save);
		adFileSave.setMessage(getString(R.string.save_dia_mess));
		etFileSave = new EditText(this);
		etFileSave.setSingleLine();
		etFileSave.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etFileSave.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		adFileSave.setView(etFileSave);
		adFileSave.setOnDismissListener(this);
		/* Prepare an OK button */
		adFileSave.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// bOk is set before the dialog dismisses, so onDismiss sees the choice and
						// the trimmed name.
						sFileSave = etFileSave.getText().toString().trim();
						bOk = true;
						immMain.hideSoftInputFromWindow(etFileSave.getWindowToken(), 0);
					}
				});
		/* Prepare a cancel button */
		adFileSave.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// An empty name also stops onDismiss from saving.
						sFileSave = "";
						immMain.hideSoftInputFromWindow(
								etFileSave.getWindowToken(), 0);
					}
				});

		// create alert dialog (for wallpaper and overwrite confirmation)
		adOkCanc = new AlertDialog.Builder(BBElements.this).create();
		// Shared by the wallpaper and overwrite questions; title, icon and message are set each
		// time it is shown, and diaType tells the two apart.
		adOkCanc.setOnDismissListener(this);
		/* Prepare an OK button */
		adOkCanc.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						bOk = true;
					}
				}
		);
		/* Prepare a cancel button */
		adOkCanc.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Dont do a thing!
			}
		}
				);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// to prevent the "enter" feature of the dialog - set focus to button
		if (!hasFocus) {
			// The activity loses focus when a dialog opens. In the save dialog the OK button
			// becomes the next focus down from the field and the cursor goes to the end of the
			// name; in the overwrite question Cancel takes focus, so pressing enter does not
			// confirm the overwrite.
			if (adFileSave.isShowing()) {
				etFileSave.setNextFocusDownId(adFileSave
						.getButton(AlertDialog.BUTTON_POSITIVE).getId());
				etFileSave.setSelection(etFileSave.getText().length());
			} else if (adOkCanc.isShowing() && (diaType == DIALOG_TYPE.OVERWRITE)) {
				adOkCanc.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
			}
		}
	}

	/**
	 * Every touch first hides the keyboard. Events for myPict, vButtons and tvEmpty are not
	 * consumed; touches on myBmTxt are consumed and, once a picture is loaded, pan or pinch-zoom
	 * the picture underneath through workMatrix, bounded by preventOvershoot.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean bConsumed;

		hideKeyboard();
		if (v==myPict || v==vButtons || v==tvEmpty) {
			bConsumed = false;
		} else if ((v==myBmTxt) && (fImgZoom==0.0)) {
			bConsumed = true;
		} else {
			bConsumed = true;
			// Masking strips the pointer index bits, so second-finger down and up events match the
			// POINTER cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Moves replace workMatrix with this snapshot plus the total offset from pfStart,
				// so small errors do not add up across events.
				saveMatrix.set(workMatrix);
				pfStart.set(event.getX(), event.getY());
				gestMode = GEST_MODE.DRAG;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger ends the gesture; dragging resumes only after a new
				// first-finger down.
				gestMode = GEST_MODE.NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (gestMode == GEST_MODE.DRAG) {
					workMatrix.set(saveMatrix);
					workMatrix.postTranslate(event.getX() - pfStart.x, event.getY() - pfStart.y);
					preventOvershoot((ImageView) v);
				} else if (gestMode == GEST_MODE.ZOOM) {
					// Example: fingers 100 pixels apart at the second touch and 150 now give a
					// step of 1.5, applied to the snapshot around the starting midpoint.
					float newDist = calcSpacing(event);
					float myScale = newDist / fOldDist;
					// The step applies to the snapshot, so it is checked against the snapshot's zoom.
					float[] fMatSave = new float[9];
					saveMatrix.getValues(fMatSave);
					// Spacings of 10 pixels or less are ignored; when the snapshot is already at
					// fMAX_ZOOM only shrinking steps pass.
					if ((newDist > 10f) && ((fMatSave[Matrix.MSCALE_X] != fMAX_ZOOM) || (myScale < 1.0f))) {
						// Limits the step so the snapshot zoom times the step does not pass
						// fMAX_ZOOM.
						myScale = Math.min(myScale, fMAX_ZOOM / fMatSave[Matrix.MSCALE_X]);
						workMatrix.set(saveMatrix);
						workMatrix.postScale(myScale, myScale, pfMid.x, pfMid.y);
						preventOvershoot((ImageView) v);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger starts a pinch only when it lands more than 10 pixels from the
				// first; otherwise the drag goes on.
				fOldDist = calcSpacing(event);
				if (fOldDist > 10f) {
					saveMatrix.set(workMatrix);
					setMidPoint(pfMid, event);
					gestMode = GEST_MODE.ZOOM;
				}
				break;
			default:
				break;
			}
		}
		return bConsumed;
	}

	// Constrain image motion to the parent
	private void preventOvershoot(ImageView ivIn) {
		// Reads the matrix, clamps its scale to fMAX_ZOOM and its offsets so a strip of the
		// picture stays in the view, writes it back and applies it to picture and mask. iBorder is
		// the scaled side padding added by extendBitmap: with iMaxX 480, a 300-pixel-wide picture
		// and scale 2 it is (480 - 300) * 2 / 2 = 180.
		float[] fMatImg = new float[9];
		workMatrix.getValues(fMatImg);
		int iViewHeight = ivIn.getHeight();
		// Before layout the view height is 0 or 1; the clamping is then skipped and the matrix
		// applied as it is.
		if (iViewHeight > 1) {
			int iViewWidth = ivIn.getWidth();
			if ((fMatImg[Matrix.MSCALE_X] > fMAX_ZOOM)
					|| (fMatImg[Matrix.MSCALE_Y] > fMAX_ZOOM)) {
				fMatImg[Matrix.MSCALE_X] = fMAX_ZOOM;
				fMatImg[Matrix.MSCALE_Y] = fMAX_ZOOM;
			}
			int iBorder = Math.max(0, (int) ((iMaxX - iNativeX)
					* fMatImg[Matrix.MSCALE_X] / 2f));
			int iScaledWidth = (int) (bmPict.getWidth() * fMatImg[Matrix.MSCALE_X]);
			int iScaledHeight = (int) (iNativeY * fMatImg[Matrix.MSCALE_Y]);
			// The picture's left edge sits at the offset plus iBorder and its right edge at the
			// offset plus the scaled width minus iBorder. When the left edge comes within 2 pixels
			// of the view's right side, or the right edge within 2 pixels of its left side, it is
			// put back 10 pixels inside.
			if (fMatImg[Matrix.MTRANS_X] > iViewWidth - iBorder - 2) {
				fMatImg[Matrix.MTRANS_X] = iViewWidth - iBorder - 10;
			} else if (fMatImg[Matrix.MTRANS_X] < -(iScaledWidth - iBorder - 2)) {
				fMatImg[Matrix.MTRANS_X] = -(iScaledWidth - iBorder - 10);
			}
			// There is no padding on top, so the vertical rule uses the scaled native height
			// alone.
			if (fMatImg[Matrix.MTRANS_Y] > iViewHeight - 2) {
				fMatImg[Matrix.MTRANS_Y] = iViewHeight - 10;
			} else if (fMatImg[Matrix.MTRANS_Y] < -(iScaledHeight - 2)) {
				fMatImg[Matrix.MTRANS_Y] = -(iScaledHeight - 10);
			}
			workMatrix.setValues(fMatImg);
			// fImgZoom follows the clamped horizontal scale, and the zoom-in button turns off at
			// the maximum.
			fImgZoom = fMatImg[Matrix.MSCALE_X];
			ibZoomIn.setEnabled(fImgZoom < fMAX_ZOOM);
		}
		myPict.setImageMatrix(workMatrix);
		ivMask.setImageMatrix(workMatrix);

		// The text scale follows the picture scale but stays at 1 or more. When it changes, the
		// text is rebuilt at iBoxSize / fTxtZoom and drawn scaled by fTxtZoom, so tiles keep their
		// screen size: at zoom 2 a 66-pixel tile is built at 33 pixels and shown at 66.
		float fOldTxtZoom = fTxtZoom;
		fTxtZoom = Math.max(1.0f, fImgZoom);
		if (fTxtZoom != fOldTxtZoom) {
			buildOutput(); // render the text at the new zoom level
		} else {
			adjustViewHeights(); // reposition the image at the new zoom level
		}
	}

	// ========================== methods for zoom and drag ===============================
	// Determine the space between the first two fingers
	private float calcSpacing(MotionEvent event) {
		// Distance between pointers 0 and 1, for example 50 for (0, 0) and (30, 40); the event
		// must carry at least two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	// Calculate the mid point of the first two fingers
	private void setMidPoint(PointF point, MotionEvent event) {
		// Average of the first two pointers: (0, 0) and (30, 40) give (15, 20).
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// The chooser result loads the chosen picture. After the font or icon settings the new
		// values are read first; the screen then reopens when it asked for a reshow, and otherwise
		// the output is rebuilt in the new style. The file settings do not change how the output
		// looks, so they are only read.
		switch (requestCode) {
		case SELECT_PICTURE: {
			if (resultCode == RESULT_OK) {
				if (resultData != null) {
					if (resultData.getData() != null) {
						// loadImage gets the file path found for the returned content URI.
						loadImage(getPath(resultData.getData()),false);
					}
				}
			}
			break;
		}
		case MENU_FONT: {
			setPrefs(MENU_FONT);
			if (resultCode == RESULT_RESHOW) {
				startPrefMenu(MENU_FONT, R.xml.fontpreferences, KEY_FONTCOLOR, KEY_FONTBCOLOR, "BUTTON", KEY_FONTTYPE, "");
			} else {
				buildOutput();
			}
			break;
		}
		case MENU_ICON: {
			setPrefs(MENU_ICON);
			if (resultCode == RESULT_RESHOW) {
				startPrefMenu(MENU_ICON, R.xml.iconpreferences, KEY_ICONCOLOR, KEY_ICONBCOLOR, "SLIDER","",KEY_ICONBG);
			} else {
				buildOutput();
			}
			break;
		}
		case MENU_FILE: {
			setPrefs(MENU_FILE);
			if (resultCode == RESULT_RESHOW) {
				startPrefMenu(MENU_FILE, R.xml.filepreferences, "", "", "NOT", "", "");							
			}
			break;
		}
		}
	}
	//========================== loading, checkimg, simple buttons ===================================
	private String getPath(Uri uri) {
		String path;

		// Asks the media store for the file path behind the URI; when there is no cursor or no
		// path, the URI's own path is returned. managedQuery leaves the cursor's lifetime to the
		// activity.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		} else {
			path = null;
		}
		if (path == null) {
			path = uri.getPath();
		}
		return path;
	}

	private void loadImage(String sImage, boolean bUseWp) {
		int iSample;

		// An empty path without the wallpaper flag does nothing. For the wallpaper the size comes
		// from the current wallpaper drawable; for a file, bfCheckOpts reads only the bounds.
		if (sImage.length() == 0 && !bUseWp) { // don't do anything
		} else { // some path was received
			sLastImage = sImage;
			if (bUseWp) {
				drWall = wpmMngr.getDrawable();
				iNativeX = drWall.getIntrinsicWidth();
				iNativeY = drWall.getIntrinsicHeight();
			} else {
				BitmapFactory.decodeFile(sImage, bfCheckOpts);
				iNativeX = bfCheckOpts.outWidth;
				iNativeY = bfCheckOpts.outHeight;
			}
			if (bAutoSize) {
				// With auto size on, the sample size doubles until the picture is at most twice
				// the output area: a 4000 x 3000 picture on a 480 x 400 area gives factors 8.33,
				// 4.17, 2.08 and 1.04, so a sample size of 8 and a target of 500 x 375.
				iSample = 1;
				float fFactor = Math.max((float) iNativeX / iMaxX,
						(float) iNativeY / iMaxY);
				while (fFactor > 2.0f) {
					fFactor /= 2.0f;
					iSample *= 2;
				}
				// The decoder reads only every iSample-th pixel, and isValidImage scales the
				// decoded bitmap to the target dimensions.
				iNativeX = (int) ((float) iNativeX / iSample + 0.5f);
				iNativeY = (int) ((float) iNativeY / iSample + 0.5f);
				bfImportOpts.inSampleSize = iSample;
			}
			// On failure the old picture has already been released, so the screen goes back to the
			// empty state.
			if (!isValidImage(sImage, bUseWp)) {
				resetImage();
			}
			bfImportOpts.inSampleSize = 1;		// the icons are decoded with the same options
		}
	}

	/**
	 * Decodes the picture at iNativeX x iNativeY, pads it to the screen shape, makes it mutable
	 * and shows it centered with its mask. Running out of memory while the picture is being shrunk
	 * halves the target and tries again; other failures, or running out at full size, warn and
	 * return false.
	 */
	private boolean isValidImage(String sImage, boolean bUseWp) {
		boolean bLoadOk, bContinue;
		int iSample;

		bContinue = true;
		bLoadOk = true;
		iSample = 1;
		while (bContinue) {
			bContinue = false;
			log("iNativeX, iNativeY: " + iNativeX + ", " + iNativeY);
			/*
			 * set the maximum allowed zoom [zoom out] to a "full" size image
			 * [zoom 1:1], this will allow the image to be stretched using the
			 * full output size
			 */
			fImgZoom = Math.min(1.0f, Math.min((float) iMaxX / iNativeX,    
					(float) iMaxY / iNativeY));
			// Example: a 500 x 375 picture on a 480 x 400 area gives min(1, 0.96, 1.07) = 0.96;
			// smaller pictures keep 1.
			fOrigZoom = fImgZoom;
			// The old picture is released from the field and the views before the new one is
			// allocated, so the collector can reclaim it.
			bmPict = null;
			myPict.setImageBitmap(null);
			setImageMask(null);
			System.gc();
			try {
				if (bUseWp) {
					bmPict = Bitmap.createScaledBitmap(((BitmapDrawable) drWall)
							.getBitmap(), iNativeX, iNativeY, true);
					say(getString(R.string.wploaded));
				} else {
					bmPict = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(sImage, bfImportOpts),
							iNativeX, iNativeY, true);
				}
				log("myBm XxY 1: " + bmPict.getWidth() + "x"
						+ bmPict.getHeight());
				// Pads to at least the output area and its aspect ratio; the result must be
				// mutable because mergeTextImage draws onto it with a Canvas.
				bmPict = extendBitmap(bmPict, iMaxX, iMaxY, true);
				if (!bmPict.isMutable()) {
					bmPict = convertToMutable(bmPict);
					log("Converted bitmap is mutable: " + bmPict.isMutable());
				}
				log("myBm XxY 2: " + bmPict.getWidth() + "x"
						+ bmPict.getHeight());
				myPict.setImageBitmap(bmPict);
				setImageMask(bmPict);
				centerImage();
				ibZoomIn.setEnabled(fImgZoom < fMAX_ZOOM);
				ibZoomOut.setEnabled(true);
				btnWall.setEnabled(true);
			} catch (OutOfMemoryError e) {
				if (fOrigZoom < 1.0f) { // should only resample when actually
										// using (i.e. shrinking) the image, not
										// when making it larger (zooming)
					iSample *= 2;
					// Each retry halves both sides, a quarter of the pixels; iSample counts the
					// total reduction for the message below.
					iNativeX /= 2;
					iNativeY /= 2;
					bContinue = true;
				} else {
					bLoadOk = false;
					warn(getString(R.string.loading_err_image) + "\n"
							+ getString(R.string.oom_error_hint),
							"loadImage OoM!\n\\_ sImage, bUseWp: " + sImage
									+ ", " + bUseWp);
				}
			} catch (Exception e) {
				warn(getString(R.string.loading_err_image)
						+ "\n" + getString(R.string.img_error_hint),
						"loadImage general exception:\n\\_ sImage, bUseWp: "
								+ sImage + ", " + bUseWp);
				bLoadOk = false;
			}
		}
		// The resample message appears only when a retry was needed and the load then worked.
		if ((iSample > 1) && bLoadOk) {
			say(getString(R.string.resample) + " " + iSample);
		}
		return bLoadOk;
	}

	/**
	 * Builds an alpha-only overlay the size of the picture that shades what lies outside windows
	 * centered on it: iMaskdX2 two screens wide, iMaskdX1 one screen wide, both iMaskdY, two
	 * output heights, tall. Example with iMaxX 480, iMaxY 400 and a 1200-pixel-wide picture:
	 * iMaskX1 is 360 and iMaskX2 120, so columns 0 to 120 and 1080 to 1200 get the dark shade and
	 * 120 to 360 and 840 to 1080 the mode shade.
	 */
	private void setImageMask(Bitmap bmIn) {
		Canvas caMask;
		int iMaskCol, iMaskX1, iMaskX2, iMaskdX1, iMaskdX2, iMaskdY;

		iMaskdX1 = iMaxX;
		iMaskdX2 = iMaxX * 2;
		iMaskdY = iMaxY * 2;
		if ((iWpMaskType == 0) || (bmIn == null)) { // no mask requested
			bmMask = null;
		} else if ((iNativeX < iMaskdX1) && (iNativeY < iMaskdY)) { // image fits
			bmMask = null;
			if (iWpMaskType == 1) {
				say(getString(R.string.withinbounds));
			}
		} else {
			iMaskX1 = (iNativeX - iMaskdX1) / 2;
			iMaskX2 = Math.max(0,(iNativeX - iMaskdX2) / 2);
			// Mode 2 reuses an existing mask and draws its darker strips over it; mode 1, or no
			// mask yet, starts from a new bitmap with the outer areas shaded.
			if ((bmMask != null) && (iWpMaskType != 1))  {
				caMask = new Canvas(bmMask);
			} else {
				bmMask = Bitmap.createBitmap(bmIn.getWidth(), bmIn.getHeight(),
						Bitmap.Config.ALPHA_8);
				caMask = new Canvas(bmMask);
				if (iNativeX > iMaskdX2) {
					Rect reMask = new Rect(0, 0, iMaskX2, iMaskdY);
					// REPLACE makes each rectangle the whole clip, so drawColor fills just that
					// rectangle.
					caMask.clipRect(reMask, Region.Op.REPLACE);
					caMask.drawColor(0xd0000000);
					reMask = new Rect(iMaskX2 + iMaskdX2, 0, iNativeX, iMaskdY);
					caMask.clipRect(reMask, Region.Op.REPLACE);
					caMask.drawColor(0xd0000000);
				}
				// Rows below two output heights are shaded as well.
				if (iNativeY > iMaskdY) {
					Rect reMask = new Rect(0, iMaskdY, iNativeX, iNativeY);
					caMask.clipRect(reMask, Region.Op.REPLACE);
					caMask.drawColor(0xd0000000);
				}
			}
			iMaskCol = ((iWpMaskType == 1) ? 0x40000000 : 0xb0000000);
			if (iNativeX > iMaskdX1) {
				Rect reMask = new Rect(iMaskX2, 0, iMaskX1, iMaskdY);
				caMask.clipRect(reMask, Region.Op.REPLACE);
				caMask.drawColor(iMaskCol);
				reMask = new Rect(iMaskX1 + iMaskdX1, 0, iMaskX2 + iMaskdX2, iMaskdY);
				caMask.clipRect(reMask, Region.Op.REPLACE);
				caMask.drawColor(iMaskCol);
			}
		}
		ivMask.setImageBitmap(bmMask);
	}

	/**
	 * Without a picture the overlay is screen sized and shades the left and right quarters,
	 * columns 0 to 120 and 360 to 480 on a 480-pixel screen.
	 */
	private void setTextMask() {
		int iMaskCol;

		if (iWpMaskType == 0) {
			// no mask requested
			bmMask = null;
		} else {
			// Mode 1 starts from a new bitmap; mode 2 draws over any existing mask.
			if ((bmMask == null) || (iWpMaskType == 1)) {
				bmMask = Bitmap.createBitmap(iMaxX, iMaxY, Bitmap.Config.ALPHA_8);
			}
			iMaskCol = ((iWpMaskType == 1) ? 0x40000000 : 0xa0000000);
			Canvas caMask = new Canvas(bmMask);
			Rect reMask = new Rect(0, 0, iMaxX/4, iMaxY);
			caMask.clipRect(reMask, Region.Op.REPLACE);
			caMask.drawColor(iMaskCol);
			reMask = new Rect(iMaxX * 3 / 4, 0, iMaxX, iMaxY);
			caMask.clipRect(reMask, Region.Op.REPLACE);
			caMask.drawColor(iMaskCol);
		}
		ivMask.setImageBitmap(bmMask);
	}

	/**
	 * Each press of the mask button moves to the next mode, 0 to 1 to 2 and back to 0; a null view
	 * resets to 0. The mask is then redrawn for the picture when one is loaded, that is fImgZoom
	 * above 0, and for the text otherwise.
	 */
	public void toggleMask(View v) {

		if (v == null) {
			// this means: set to default state
			iWpMaskType = 0;
		} else {
			iWpMaskType = (iWpMaskType + 1) % 3;
		}
		if (iWpMaskType == 1) {
			ivWall.setImageResource(R.drawable.btn_wall_show);
		} else if (iWpMaskType == 2) {
			ivWall.setImageResource(R.drawable.btn_wall_crop);
		} else {
			ivWall.setImageResource(R.drawable.btn_wall_default);
		}
		if (fImgZoom > 0) {
			setImageMask(bmPict);
		} else {
			setTextMask();
		}
	}

	/**
	 * Drops the picture and returns to the text-only state: zooms back to the no-picture values,
	 * matrix cleared, zoom buttons off, masks redrawn for text and the output rebuilt. The wall
	 * button follows the slider, which is enabled only while there is non-blank text.
	 */
	private void resetImage() {
		sLastImage = "";
		fOrigZoom = 0f;
		fImgZoom = fOrigZoom;
		fTxtZoom = 1.0f;
		iNativeX = 0;
		iNativeY = 0;
		bmPict = null;
		myPict.setImageBitmap(null);
		workMatrix.reset();
		myPict.setImageMatrix(workMatrix);
		ivMask.setImageMatrix(workMatrix);
		ibZoomIn.setEnabled(false);
		ibZoomOut.setEnabled(false);
		btnWall.setEnabled(sbBoxSize.isEnabled());
		setImageMask(null);
		setTextMask();
		buildOutput();
		adjustViewHeights();
	}

	//
	// ----------- generic button actions ------------------------------
	//

	public void btnDemo(View v) {
		// Fills the editor with a random string of capitalised words for trying the app.
		String sEdit;
		int iRand;
		boolean bCap;
		char c;

		hideKeyboard();
		iRand = myRandom.nextInt(25);
		bCap = true;
		sEdit = "";
		// The loop always builds 1 to 25 characters. About one in five is a space, and each word
		// starts with a capital.
		for (int i = 0; i <= iRand; i++) {
			if (myRandom.nextInt(5) == 0) { // 20% chance
				c = ' ';
				bCap = true;
			} else {
				if (bCap) {
					c = (char) (myRandom.nextInt(26) + 'A');
					bCap = false;
				} else {
					c = (char) (myRandom.nextInt(26) + 'a');
				}
			}
			sEdit = sEdit + c;
		}
		// Each change to the text runs buildArray through the watcher; append leaves the cursor
		// after the new text, and buildArray then runs once more.
		myEdit.setText("");
		myEdit.append(sEdit);
		buildArray();
	}

	/**
	 * Copies four bundled drawables into the save folder, replacing files of the same name;
	 * savePicture hands the resource id on to copyResource, which writes the resource bytes
	 * without re-encoding.
	 */
	public void btnInit(View v) {
		hideKeyboard();
		savePicture(R.drawable.icon, "icon.png", true);
		savePicture(R.drawable.raster, "raster.png", true);
		savePicture(R.drawable.sample_1, "dog_1.jpg", true);
		savePicture(R.drawable.brbcloud, "cloud.jpg", true);
	}

	/**
	 * Hides the debug panel that typing debug! opens.
	 */
	public void btnExit(View v) {
		hideKeyboard();
		llTest.setVisibility(View.GONE);
	}

	/**
	 * Allocates ever wider 250-pixel-high ARGB bitmaps, 250 pixels wider each time, until one
	 * fails; none is kept, so only the largest single allocation is measured. Each step adds 250 x
	 * 250 x 4 = 250,000 bytes, so failing at step 100 reports about 23.84 MB, the size of the
	 * allocation that failed.
	 */
	public void btnTest(View v) {
		hideKeyboard();

		int iFact = 0;
		int iTestWidth;

		say("Testing memory capacity...");
		while (true) {
			iFact++;
			iTestWidth = iFact * 250;
			try {
				Bitmap.createBitmap(iTestWidth, 250, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				break;
			}
		}
		say("Memory allowed (MB): " + df2.format(250000f * iFact / 1048576f));
		// Removes the screen background; onAttachedToWindow is where it is set.
		myScreen.setBackgroundResource(0);
	}

	/**
	 * A long press loads the current wallpaper as the picture.
	 */
	protected void onLoadButtonLongClick(View v) {
		hideKeyboard();
		loadImage("", true);
	}

	protected void removeBackground() {
		hideKeyboard();
		resetImage();
	}

	/**
	 * Opens a chooser for any image content; the answer returns to onActivityResult under
	 * SELECT_PICTURE.
	 */
	public void btnLoad(View v) {
		hideKeyboard();

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent,
				getString(R.string.select_picture)), SELECT_PICTURE);
	}

	/**
	 * A long press makes the output the wallpaper, asking first when that preference is set; the
	 * answer reaches onDismiss as SAVEWP.
	 */
	protected void onSaveButtonLongClick(View v) {
		hideKeyboard();

		if (bShowWPDial) {
			bOk = false;
			diaType = DIALOG_TYPE.SAVEWP;
			adOkCanc.setTitle(R.string.wp_dia_title);
			adOkCanc.setIcon(R.drawable.ic_menu_wall);
			adOkCanc.setMessage(getString(R.string.wp_dia_mess));
			/* show the prepared dialog */
			adOkCanc.show();
		} else {
			saveWallpaper();
		}
	}

	/**
	 * mergeTextImage replaces bmPict with the finished output, so resetImage runs afterwards
	 * whether or not setting the wallpaper worked.
	 */
	private void saveWallpaper() {
		if (mergeTextImage(true)) {
			try {
				log("Setting wp XxY: " + bmPict.getWidth() + "x"
						+ bmPict.getHeight());
				wpmMngr.setBitmap(bmPict);
				say(getString(R.string.wpset));
				// Clearing the text after success starts a new empty design.
				myEdit.setText("");
			} catch (IOException e) {
				warn(
						getString(R.string.saving_err_wp) + "\n"
								+ getString(R.string.saving_error_hint),
								"saveWallpaper IOException\n\\_bmPict in info log");
			}
		}
		resetImage();
	}

	/**
	 * Proposes a name in the save folder from the current time in yyyyMMdd-HHmmss form, with the
	 * extension from the file type setting; the save dialog lets the user change it first, or the
	 * save starts at once.
	 */
	public void btnSave(View v) {
		hideKeyboard();

		/*
		 * create a time-stamped file name depending on the file type
		 */
		if (sFileType.equals("PNG")) {
			sFileSave = sSavePath + sdf.format(new Date()) + ".png";
		} else { // default to JPG
			sFileSave = sSavePath + sdf.format(new Date()) + ".jpg";
		}
		if (bShowFSDial) {
			diaType = DIALOG_TYPE.SAVEFILE;
			etFileSave.setText(sFileSave);
			bOk = false;
			/* show the prepared dialog */
			adFileSave.show();
		} else {
			savePicture(0, sFileSave, false);
		}
	}

	/**
	 * Continues the action of whichever dialog closed, as recorded in diaType, when its OK button
	 * was pressed. The overwrite answer calls savePicture again with overwriting allowed;
	 * UNDEFINED and OKONLY do nothing.
	 */
	public void onDismiss(DialogInterface myDialog) {
		switch (diaType) {
		case SAVEFILE:
			// An empty name from the save dialog cancels the save.
			if (bOk && (sFileSave.length() > 0)) {
				savePicture(0, sFileSave, false);
			}
			break;
		case OVERWRITE:
			if (bOk) {
				savePicture(0, sFileSave, true);
			}
			break;
		case SAVEWP:
			if (bOk) {
				saveWallpaper();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * iImageRes 0 saves the merged output and any other value copies that resource. The format
	 * follows the extension, and a name without .jpg, .jpeg or .png gets one from the file type
	 * setting, so photo becomes photo.jpg when the setting is JPG. A name without a separator is
	 * put in the save folder.
	 */
	private void savePicture(int iImageRes, String sFile, boolean bOverwrite) {
		Bitmap.CompressFormat cfType;
		String sState;

		sState = Environment.getExternalStorageState();

		// Nothing is written unless external storage is mounted writable; read-only and absent
		// storage get different messages.
		if (!sState.equals(Environment.MEDIA_MOUNTED)) {
			if (sState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				say(getString(R.string.sdcard_ro));
			} else {
				say(getString(R.string.sdcard_no));
			}
		} else {
			if (sFile.toLowerCase().endsWith(".jpg") || sFile.toLowerCase().endsWith(".jpeg")) {
				cfType = Bitmap.CompressFormat.JPEG;
			} else if (sFile.toLowerCase().endsWith(".png")) {
				cfType = Bitmap.CompressFormat.PNG;
			} else {
				if (sFileType.equals("JPG")) {
					cfType = Bitmap.CompressFormat.JPEG;
					sFile = sFile + ".jpg";
				} else {
					cfType = Bitmap.CompressFormat.PNG;
					sFile = sFile + ".png";
				}
			}

			if (!sFile.contains(File.separator)) {
				sFile = sSavePath + sFile;
			}
			// The final name is kept in sFileSave so an overwrite answer can save under it.
			sFileSave = sFile;
			File myOutputFile = new File(sFile);
			// mkdirs on the file's own path creates any parent folders that do not exist yet plus
			// an empty folder with the file's name, which the delete below removes; with
			// overwriting allowed it deletes the old file instead.
			if (bOverwrite || !myOutputFile.exists()) {
				myOutputFile.mkdirs();
				if (myOutputFile.exists()) {
					myOutputFile.delete();
				}
				if (iImageRes == 0) {
					saveOutput(myOutputFile, cfType);
				} else {
					copyResource(iImageRes, myOutputFile, cfType);
				}
			} else {
				// An existing file without permission to overwrite raises the question; OK makes
				// onDismiss call back here with bOverwrite true.
				bOk = false;
				diaType = DIALOG_TYPE.OVERWRITE;
				adOkCanc.setTitle(R.string.over_dia_title);
				adOkCanc.setIcon(R.drawable.ic_dialog_alert);
				adOkCanc.setMessage(getString(R.string.over_dia_mess) + " " + sFile);

				/* show the prepared dialog */
				adOkCanc.show();
			}
		}
	}

	/**
	 * Merges, compresses bmPict into the file, reports the name and hands the file to
	 * SingleMediaScanner. resetImage runs in every case, because a merge replaces bmPict.
	 */
	private void saveOutput(File fileOut, Bitmap.CompressFormat cfOut) {
		if (mergeTextImage(false)) {
			try (FileOutputStream fos = new FileOutputStream(fileOut)) {
				// The quality value only affects JPEG output. A failed write, as on a full
				// storage, makes compress return false.
				if (!bmPict.compress(cfOut, iJpgQual, fos)) {
					throw new IOException("compress failed");
				}
				fos.flush();
				fos.close();
				say(getString(R.string.saved) + " " + fileOut.toString());
				myEdit.setText("");
				new SingleMediaScanner(this, fileOut);
			} catch (Exception e) {
				warn(getString(R.string.saving_err)
						+ " " + fileOut.toString(),
						"saveOutput Exception\n\\_ iJpgQual: " + iJpgQual);
			}
		}
		resetImage();
	}

	/**
	 * Builds the finished image in bmPict and returns whether it exists. Without a picture, a
	 * wallpaper is cut from the text bitmap around the alignment and centered on an opaque
	 * background, while a file gets the text bitmap alone. With a picture, the text is rebuilt at
	 * the picture's scale, drawn into bmPict where it appears on screen, and the result cropped to
	 * the window of the mask mode. Running out of memory leaves bmPict null and returns false.
	 */
	private boolean mergeTextImage(boolean bIsWall) {
		float newMoX, newMoY, fOutX, dXP, dYP, zmP, dXR, dYR;
		int dx0, dx1, dy0, dy1, sx0, sx1, sy0, sy1, iSrcY, iSrcX, iFactor, iDestX;
		int iWpX, iWpY;
		Canvas tmpCanvas;
		Drawable tmpDrawable;
		Bitmap bmSrc;
		float[] fMatPict;

		log("mergeTextImage started ====================");
		try {
			if (fOrigZoom == 0.0f) { // only a text bm
				if (bIsWall) {
					// iFactor 0, 1 or 2 places the cut window at the left, middle or right of the
					// text bitmap.
					if (iAlign == Gravity.LEFT){
						iFactor = 0;
					} else if (iAlign == Gravity.RIGHT){
						iFactor = 2;
					} else {
						iFactor = 1;
					}
					// Mask modes 1 and 2 rebuild the text at twice the tile size; mode 0 uses the
					// text bitmap as last built.
					if (iWpMaskType == 1) {
						buildOutputBitmap(2*iBoxSize);
						iSrcX = moOut.getMaxWid();
						iSrcY = iMaxY*2;
						iDestX = iMaxX*2;
						// Example with iMaxX 480 and a 1200-pixel-wide text bitmap: mode 1 cuts a
						// 960-pixel window starting at 0, 120 or 240 for left, center or right.
						sx0 = (iSrcX - (iMaxX*2))*iFactor/2;
					} else if (iWpMaskType == 2) {
						buildOutputBitmap(2*iBoxSize);
						iSrcX = moOut.getMaxWid();
						iSrcY = iMaxY*2;
						iDestX = iMaxX;
						// Mode 2 cuts one screen from the middle of that two-screen window: 240,
						// 360 or 480 in the same example.
						sx0 = (iDestX + (iSrcX - (iMaxX*2))*iFactor)/2;						
					} else {
						iSrcX = moOut.getMaxWid();
						iSrcY = iMaxY*2;
						// Text that fits one screen gets a one-screen window, longer text two screens.
						iDestX = (iSrcX <= iMaxX) ? iMaxX : iMaxX*2;
						if (iDestX == iMaxX ) {
							// A negative start reaches past the text on the left; a 300-pixel-wide
							// centered text gives (300 - 480) / 2 = -90, so the text sits in the
							// middle of the window.
							sx0 = (iSrcX - iMaxX)*iFactor/2;
						} else {
							sx0 = (-iMaxX + (iSrcX - iMaxX)*iFactor)/2;						
						}
					}
					// The wallpaper is at least the desired size, and the window is centered in it
					// horizontally.
					iWpX = Math.max(iDestX, iWpDesX);
					iWpY = Math.max(iSrcY, iWpDesY);
					dx0 = (iWpX-iDestX)/2;
					log("Wall text target XxY: " + iWpX + " x " + iWpY);
					bmPict = Bitmap.createBitmap(iWpX, iWpY, Bitmap.Config.ARGB_8888);
					tmpCanvas = new Canvas(bmPict);

					// A fully transparent font background takes the screen's background drawable
					// instead; any other color is made opaque.
					if (Color.alpha(iFontBColor) == 0) { // fully transparent,
															// use screen bg
						tmpDrawable = myScreen.getBackground();
						tmpDrawable.setBounds(0, 0, tmpCanvas.getWidth(),
								tmpCanvas.getHeight());
						tmpDrawable.setAlpha(255);
						tmpDrawable.draw(tmpCanvas);
					} else {
						tmpCanvas.drawColor(iFontBColor | 0xff000000);
					}
					bmSrc = moOut.getBitmap(0, 0);
					// The height comes from the text bitmap itself, and dy0 centers it vertically.
					iSrcY = bmSrc.getHeight();

					log("moOut XxY: " + moOut.getMaxWid() + " x " + iSrcY);
					dy0 = (iWpY-(iSrcY))/2;
					sy0 = 0;
					sx1 = sx0+iDestX;
					sy1 = sy0+iSrcY;
					dx1 = dx0 + iDestX;
					dy1 = dy0 + iSrcY;

					log("sx0, dx0, iDestX: " + sx0 + ", " + dx0 + ", " + iDestX);
					tmpCanvas.drawBitmap(bmSrc, new Rect(sx0, sy0, sx1, sy1),
							new Rect(dx0, dy0, dx1, dy1), null);

				} else { // to be used in the app
					// For a file without a picture, a background with alpha 0 is passed to the
					// mosaic as 0, any other as the chosen color.
					if (Color.alpha(iFontBColor) == 0) { // fully transparent background
						bmPict = moOut.getBitmap(0, 0, 0);
					} else {
						bmPict = moOut.getBitmap(0, 0, iFontBColor);
					}
				}
			} else {
				// The picture's current scale and offsets are read from the view's matrix.
				fMatPict = new float[9];
				myPict.getImageMatrix().getValues(fMatPict);
				dXP = fMatPict[Matrix.MTRANS_X];
				dYP = fMatPict[Matrix.MTRANS_Y];
				zmP = fMatPict[Matrix.MSCALE_X];
				// Rebuilding at iBoxSize / zoom makes the tiles cover as many picture pixels as
				// they now cover screen pixels: at zoom 0.5 a 66-pixel tile is built at 132.
				buildOutputBitmap((int)(0.5f + iBoxSize / zmP));
				bmSrc = moOut.getBitmap();
				newMoX = bmSrc.getWidth();
				newMoY = bmSrc.getHeight();
				log("New moOut: " + newMoX + "x" + newMoY);
				// fOutX sets where the text is anchored in screen pixels: for centered text dXR
				// puts the text's middle at iMaxX / 2, left text starts at screen x 0 and right
				// text ends at iMaxX. Dividing by zmP and subtracting the scaled offset turns that
				// screen place into picture coordinates.
				fOutX = iMaxX;
				if (iAlign == Gravity.LEFT) {
					fOutX = newMoX*zmP;
				} else if (iAlign == Gravity.RIGHT) {
					fOutX = 2*iMaxX - newMoX*zmP;
				}				
				dXR = ((fOutX / zmP) - newMoX)/2f - dXP/zmP;
				// Vertically the text is centered in the output height iOutY in the same way.
				dYR = (iOutY / zmP - newMoY)/2f - dYP/zmP;
				tmpCanvas = new Canvas(bmPict);
				tmpCanvas.drawBitmap(bmSrc, dXR, dYR, null);

				// Mode 1 keeps up to two screens by two output heights, mode 2 one screen by two
				// output heights, and mode 0 the whole native picture; the kept part is then
				// centered on a canvas of at least the desired wallpaper size. This branch does
				// not look at bIsWall, so saved files are cropped the same way.
				if (iWpMaskType == 1) {
					iWpX = iMaxX*2;
					iWpY = iMaxY*2;
				} else if (iWpMaskType == 2) {
					iWpX = iMaxX;
					iWpY = iMaxY*2;
				} else {
					iWpX = iNativeX;
					iWpY = iNativeY;
				}
				iSrcX = Math.min(iNativeX, iWpX);
				iSrcY = Math.min(iNativeY, iWpY);
				
				iWpX = Math.max(iWpX, iWpDesX);
				iWpY = Math.max(iWpY, iWpDesY);
				log("Wall image target XxY: " + iWpX + " x " + iWpY);
				bmPict = cropBitmap(bmPict, iSrcX, iSrcY, iWpX, iWpY);
			}
		} catch (OutOfMemoryError e) {
			bmPict = null;
			warn(getString(R.string.oom_err) + "\n"
					+ getString(R.string.oom_error_hint),
							"mergeTextImage OoM!\n\\_ sLastImage: " + sLastImage);
		}
		return (bmPict != null);
	}

	/**
	 * Copies an iSrcX x iSrcY block, centered horizontally and taken from the top, onto the middle
	 * of a new iDestX x iDestY bitmap filled with the opaque font background. Example: a 1200 x
	 * 900 input, a 960 x 800 block and a 1000 x 800 target take source columns 120 to 1080 and
	 * draw them at 20 to 980. An input already at the target size is returned as it is.
	 */
	private Bitmap cropBitmap(Bitmap bmIn, int iSrcX, int iSrcY, int iDestX, int iDestY) {
		int sx0, sx1, sy0, sy1, dx0, dx1, dy0, dy1;
		Canvas caOut;
		Bitmap bmOut;

		bmOut = bmIn;
		if ((bmIn != null)&&((bmIn.getWidth() != iDestX)||(bmIn.getHeight() != iDestY))) {
			sx0 = (bmIn.getWidth() - iSrcX)/2;
			sy0 = 0;
			sx1 = sx0+iSrcX;
			sy1 = sy0+iSrcY;
			dx0 = (iDestX - iSrcX)/2;
			dy0 = (iDestY - iSrcY)/2;
			dx1 = dx0 + iSrcX;
			dy1 = dy0 + iSrcY;

			log("Source bitmap: " + bmIn.getWidth() + "x" + bmIn.getHeight());
			log("Destin bitmap: " + iDestX + "x" + iDestY);
			log("Source rect: " + sx0 + "," + sy0 + " - " + sx1 + "," + sy1);
			log("Destin rect: " + dx0 + "," + dy0 + " - " + dx1 + "," + dy1);

			try {
				bmOut = Bitmap.createBitmap(iDestX, iDestY, Bitmap.Config.ARGB_8888);
				caOut = new Canvas(bmOut);
				caOut.drawColor(iFontBColor | 0xff000000);
				caOut.drawBitmap(bmIn, new Rect(sx0, sy0, sx1, sy1), new Rect(dx0, dy0, dx1, dy1), null);			
			} catch (OutOfMemoryError e) {
				bmOut = null;
				warn(getString(R.string.saving_err_image)+"\n"+getString(R.string.oom_error_hint), "cropBitmap OoM!");
			}
		}
		return bmOut;
	}

	/**
	 * Writes the resource's raw bytes, with the buffer sized by available(), without re-encoding
	 * them.
	 */
	private void copyResource(int irIn, File fileOut, Bitmap.CompressFormat cfOut) {
		say(getString(R.string.saving) + " " + fileOut.toString());
		try (InputStream inRaw = getResources().openRawResource(irIn);
				FileOutputStream fos = new FileOutputStream(fileOut)) {
			byte[] data = new byte[inRaw.available()];
			inRaw.read(data);
			fos.write(data);
			inRaw.close();
			fos.close();
		} catch (IOException e) {
			warn(getString(R.string.saving_err)+ " " + fileOut.toString(),"copyResource IOException\n\\_irIn, fileOut: "+irIn+", " + fileOut.toString());
		}
		new SingleMediaScanner(this, fileOut); // Tell the media scanner about the
		// new file so that it is immediately
		// available to the user.
	}

	// ============================ zooming related section ===============================
	private void zoomReset(View v) {
		// Without a picture the zoom buttons do nothing; otherwise the scale returns to the fit
		// scale found at load, capped at fMAX_ZOOM, and the picture is centered.
		if (fOrigZoom != 0.0f) {
			fImgZoom = Math.min(fMAX_ZOOM, fOrigZoom);
			say(getString(R.string.zoomreset)
					+ " "
					+ df3.format(fImgZoom));
			centerImage();
		}
	}

	private void zoomMax(View v) {
		// Sets the scale to 1, one screen pixel per picture pixel, and recenters.
		if (fOrigZoom != 0.0f) {
			fImgZoom = 1f;
			say(getString(R.string.zoomreset) + " 1");
			centerImage();
		}
	}

	private void centerImage() {
		/*
		 * apply this zoom to the matrix and center the image horizontally -
		 * top-aligned
		 */
		workMatrix.reset();
		workMatrix.postScale(fImgZoom, fImgZoom);
		// Uses the padded bitmap width: a 1000-pixel-wide bitmap at scale 0.48 on a 480 screen
		// gives an offset of (480 - 480) / 2 = 0.
		workMatrix.postTranslate((iMaxX - bmPict.getWidth()*fImgZoom)/2f, 0f);
		preventOvershoot(myPict);
	}

	private void centerText() {
		// Asks the mosaic for a bitmap of width iMaxX / fTxtZoom, rounded, and height iOutY, for
		// example 240 wide at zoom 2 on a 480 screen, then scales it by fTxtZoom and centers it in
		// the output area.
		myBmTxt.setImageBitmap(moOut.getBitmap((int)(0.5+ iMaxX / fTxtZoom), iOutY));
		textMatrix.reset();
		textMatrix.postScale(fTxtZoom, fTxtZoom);
		textMatrix.postTranslate(
				(iMaxX - moOut.getWidth() * fTxtZoom) / 2f,
				(iOutY - moOut.getHeight() * fTxtZoom) / 2f);
		myBmTxt.setImageMatrix(textMatrix);
	}

	/**
	 * Logs a matrix's scale and offsets with up to two decimals.
	 */
	private void logMatrix(String sName, Matrix maIn){
		float[] vMatDim = new float[9];
		maIn.getValues(vMatDim);
		log(sName+" zoom; dX/dY: " + df2.format(vMatDim[Matrix.MSCALE_X])+"; "+df2.format(vMatDim[Matrix.MTRANS_X])+"/"+df2.format(vMatDim[Matrix.MTRANS_Y]));
	}

	/**
	 * Each step is the square root of 2, so two presses of either button double or halve the
	 * scale.
	 */
	public void zoomIn(View v) {
		zoomInOut((float) Math.sqrt(2.0f));
	}

	public void zoomOut(View v) {
		zoomInOut(1.0f / (float) Math.sqrt(2.0f));
	}

	private void zoomInOut(float myScale) {
		// Skipped with no picture, or when already at fMAX_ZOOM and not shrinking. The step is
		// capped so the scale does not pass fMAX_ZOOM, for example 1.25 at scale 8, and applied
		// around the top middle of the screen.
		if (!((fOrigZoom == 0.0f) || ((fImgZoom == fMAX_ZOOM) && myScale >= 1.0f))) {
			myScale = Math.min(myScale, fMAX_ZOOM / fImgZoom);
			workMatrix.postScale(myScale, myScale, iMaxX / 2, 0.0f);
			preventOvershoot(myPict);
		}
	}

	// ================= list and selection related section ==================================
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Toggles the mark of the tapped match and rebuilds the output. getPosition finds the
		// first equal label, which is the tapped one because repeated symbols get distinct [n]
		// labels.
		String sItem;
		int itemPos;

		hideKeyboard();
		sItem = "" + l.getItemAtPosition(position);
		itemPos = myAdapter.getPosition(sItem);
		selMark.set(itemPos, !selMark.get(itemPos));
		buildOutput();
	}

	protected void onListLongItemClick(View v, int pos, long id) {
		String sMess, sSymbol;
		int ndx;

		hideKeyboard();
		// The symbol is cut from the first three characters of the label with the colon dropped:
		// H: gives H, Fe: gives Fe, and a three-letter symbol fills all three.
		sSymbol = getListView().getItemAtPosition(pos).toString().substring(0, 3).replace(':', ' ').trim();
		ndx = symbIndexOf(sSymbol);
		sMess = getString(R.string.elem_dia_symbol) + " " + elemSymb[ndx]
				+ "\n" + getString(R.string.elem_dia_name) + " " + elemName[ndx]
						+ "\n" + getString(R.string.elem_dia_atnum) + " " + (ndx + 1)
						+ "\n" + getString(R.string.elem_dia_oxistat) + " " + elemOxid[ndx]
								+ "\n" + getString(R.string.elem_dia_weight) + " " + makeLocal(elemMass[ndx])
								+ "\n" + getString(R.string.elem_dia_config) + " " + elemElec[ndx]
										+ "\n" + getString(R.string.elem_dia_shells) + " " + elemShel[ndx];

		adElemInfo.setMessage(sMess);
		// The dialog icon is a tile one eighth of the screen width in the current icon style.
		adElemInfo.setIcon(new BitmapDrawable(getResources(),buildIcon(ndx,iMaxX/8)));

		/* show the prepared dialog */
		adElemInfo.show();
	}
	/**
	 * Swaps the dot in a mass string for the local separator, so 12.011 becomes 12,011 where the
	 * comma is used.
	 */
	private String makeLocal(String sIn){
		return(sIn.replace('.', cDecSep));
	}

	/**
	 * Renders at the tile size divided by the text zoom, so the scaled display keeps the chosen
	 * size, then resizes the views and repositions the text.
	 */
	private void buildOutput() {
		buildOutputBitmap((int) (0.5f + iBoxSize / fTxtZoom));
		adjustViewHeights();
	}

	/**
	 * Walks the matches in text order and adds to the mosaic the text before each checked match
	 * followed by its tile, then the text after the last one. iElEnd is where the text already
	 * used ends, and iNoOverlap where the last tile ends.
	 */
	private void buildOutputBitmap(int iBSize) {
		int iMax, iEl, iElEnd, iNoOverlap;
		String sEl, sEdit;
		Bitmap bmSymb;

		iNoOverlap = -1;
		iElEnd = 0;
		iMax = selData.size(); 
		sEdit = myEdit.getText().toString();
		log("buildOutputBitmap Y: " + iBSize);
		moOut.clear(iBSize,iAlign);
		for (int i = 0; i < iMax; i++) {
			if (selMark.get(i)) {
				sEl = selData.get(i).substring(0, 3).replace(':', ' ').trim();
				iEl = selIndex.get(i);
				// A checked match starting before the end of the previous tile overlaps it and is
				// left out: in Cook, with both C and Co checked, C ends at 1 while Co starts at 0.
				// The warning shows once per match until it is unchecked again.
				if (iEl >= iNoOverlap) {
					iNoOverlap = iEl + sEl.length();
					if (iEl > iElEnd) {
						buildText(sEdit.substring(iElEnd, iEl), iElEnd, iBSize);
					}
					bmSymb = buildIcon(symbIndexOf(sEl),iBSize);
					moOut.add(bmSymb);
					iElEnd = iNoOverlap;
				} else if (!selWarn.get(i)) {
					say(getString(R.string.overlap1)+sEl+getString(R.string.overlap2));
					selWarn.set(i, true);
				}
			} else {
				selWarn.set(i, false);
			}
		}
		iEl = sEdit.length();
		if (iEl > iElEnd) {
			buildText(sEdit.substring(iElEnd, iEl), iElEnd, iBSize);
		}				
	}

	/**
	 * The output height is the taller of the scaled text minimum height and the scaled picture,
	 * capped at iMaxY: a 375-pixel picture at 0.96 gives 360, which wins over a 66-pixel text
	 * line.
	 */
	private void adjustViewHeights(){
		fTxtZoom = Math.max(1.0f, fImgZoom);
		iOutY = Math.min(iMaxY, Math.max((int)(fTxtZoom * moOut.getMinHeight() + 0.5f),(int) (fImgZoom * iNativeY + 0.5f)));
		log("adjVH--------------------------------\niOutY, iMaxY, moOutY*, myBmY*:");
		log("-> " + iOutY + ", " + iMaxY + ", " + (int)(fTxtZoom * moOut.getMinHeight() + 0.5f) + ", " + (int)(fImgZoom * iNativeY + 0.5f));
		myBack.setHeight(iOutY);
		myPict.setMaxHeight(iOutY);
		ivMask.setMaxHeight(iOutY);
		centerText();
		myBmTxt.setMaxHeight(iOutY);
		log("Height myBack, myPict, myBmTxt: " + myBack.getHeight() + ", " + myPict.getHeight() + ", " + myBmTxt.getHeight());
		logMatrix("myBmTxt",textMatrix);
		logMatrix("myPict",workMatrix);
		log("Free RAM  (MB): " + df2.format(getFreeRam() / 1048576f));
	}

	/**
	 * Returns a bitmap at least iMinX wide and iMinY high; with bPad it is also at least its width
	 * divided by the iMinX:iMinY ratio tall. The input is drawn centered horizontally at the top.
	 * For 480 x 400, a 500 x 375 input becomes 500 x 417 with the picture at x 0, and 300 x 375
	 * becomes 480 x 400 with it at x 90.
	 */
	private Bitmap extendBitmap(Bitmap bmIn, int iMinX, int iMinY, boolean bPad) {
		float fAspect;
		Bitmap bmOut;
		Canvas myCanvas;
		int max, max2, dx0, dy0, dx1, dy1;

		bmOut = bmIn;
		if (bmIn != null) {
			fAspect = (float) iMinX / iMinY;
			log("Extend In/Min: " + bmIn.getWidth() + "x" + bmIn.getHeight()
					+ " / " + iMinX + "x" + iMinY);
			max = Math.max(bmIn.getWidth(), iMinX);
			max2 = Math.max(bmIn.getHeight(), iMinY);
			if (bPad) {
				max2 = Math.max(max2, (int) (max / fAspect + 0.5f));
			}
			log("Extended Out: " + max + "," + max2);
			// A new bitmap is made only when the width changes or more height is needed.
			if ((bmIn.getWidth() != max) || (bmIn.getHeight() < max2)) {
				bmOut = Bitmap.createBitmap(max, max2, Bitmap.Config.ARGB_8888);
				myCanvas = new Canvas(bmOut);
				dx0 = Math.max(0, (max - bmIn.getWidth()) / 2);
				dy0 = 0;
				dx1 = dx0 + bmIn.getWidth();
				dy1 = bmIn.getHeight();
				log("Extend inside: " + dx0 + "," + dy0 + " - " + dx1 + ","
						+ dy1);
				myCanvas.drawBitmap(bmIn, null, new Rect(dx0, dy0, dx1, dy1),
						null);
			}
		}
		return bmOut;
	}

	// ========================== icons and text builders =============================================
	private Bitmap buildIcon(int ndx, int iIconSize) {
		Bitmap bmIcon;
		
		// In the NO_BACKGROUND style a tile is just the symbol drawn as bold text in the icon
		// color; the other styles draw a square tile.
		if (stIcon == ICON_TYPE.NO_BACKGROUND) {
			bmIcon = buildLine(elemSymb[ndx], iIconSize, true);
		} else {
			bmIcon = bldIcon(ndx,iIconSize);
		}
		return bmIcon;
	}
	/**
	 * Draws a square tile: background color or background picture, a border for the basic and
	 * complex styles, the symbol centered, then the style's corner texts and the optional shine
	 * picture stretched over the top.
	 */
	private Bitmap bldIcon(int ndx, int iIconSize) {
		Bitmap myBitmap;
		Canvas myCanvas;
		float fY0, fDy, fPx, fXl, fXr, fShadow;
		String sRest;

		fPx = iIconSize * ELEM_FONT;
		fShadow = 0f;
		if (bFontShadow) {
			fShadow = fPx / SHADOW_PART;
		}
		myBitmap = Bitmap.createBitmap(iIconSize, iIconSize, Bitmap.Config.ARGB_8888);
		myCanvas = new Canvas(myBitmap);
		if (stIcon != ICON_TYPE.NO_BACKGROUND){
			if (riBgIcon == 0) {
				myCanvas.drawColor(iIconBColor);
			} else {
				myCanvas.drawBitmap(bmBgIcon, null, new Rect(0,0,iIconSize, iIconSize), null);
			}
		}
		paIcon.setColor(iIconColor);
		if ((stIcon == ICON_TYPE.BASIC_ICON) || (stIcon == ICON_TYPE.COMPLEX_ICON)) {
			// The border is 5 percent of the tile wide and drawn without shadow.
			paIcon.setStrokeWidth(0.05f * iIconSize);
			paIcon.setStyle(Paint.Style.STROKE);			
			paIcon.setShadowLayer(0f, 0f, 0f, 0x00000000);
			myCanvas.drawRect(0f, 0f, iIconSize, iIconSize, paIcon);
		}
		paIcon.setStyle(Paint.Style.FILL);

		paIcon.setTextAlign(Paint.Align.CENTER);
		paIcon.setTypeface(Typeface.DEFAULT_BOLD);
		paIcon.setTextSize(fPx);
		paIcon.setShadowLayer(fShadow / 2f, fShadow, fShadow, 0xff000000);
		// Three-letter symbols are squeezed to 80 percent width; the scale is reset for the next
		// text.
		if (elemSymb[ndx].length() == 3) {
			paIcon.setTextScaleX(0.8f);
			myCanvas.drawText(elemSymb[ndx], 0.5f * iIconSize, ELEM_BOTT * iIconSize, paIcon);
			paIcon.setTextScaleX(1.0f);
		} else {
			myCanvas.drawText(elemSymb[ndx], 0.5f * iIconSize, ELEM_BOTT * iIconSize,paIcon);
		}
		// The basic style adds the atomic number at the top right.
		if (stIcon == ICON_TYPE.BASIC_ICON) {
			paIcon.setTextAlign(Paint.Align.RIGHT);
			paIcon.setTextSize(ELEM_ANUM * fPx);
			paIcon.setShadowLayer(ELEM_ANUM * fShadow / 2f,
					ELEM_ANUM * fShadow, ELEM_ANUM * fShadow,0xff000000);
			myCanvas.drawText("" + (ndx+1), 0.92f*iIconSize, 0.2f*iIconSize, paIcon);

		} else if (stIcon == ICON_TYPE.COMPLEX_ICON) {
			// Add extra output in corners
			fY0 = 0.15f*iIconSize;
			// The complex style puts the atomic number and the shell list at the bottom left, the
			// mass at the top left and the oxidation states down the right, one per
			// comma-separated item, 10 percent of the tile apart: +2,+3 draws +2 at 15 and +3 at
			// 25 percent of the height.
			fDy = 0.10f*iIconSize;
			fXl = 0.05f*iIconSize;
			fXr = 0.95f*iIconSize;
			paIcon.setTypeface(Typeface.DEFAULT);
			paIcon.setTextAlign(Paint.Align.LEFT);
			paIcon.setTextSize(ELEM_ANUM * fPx);
			paIcon.setShadowLayer(ELEM_ANUM * fShadow / 2f, ELEM_ANUM * fShadow, ELEM_ANUM * fShadow,0xff000000);
			myCanvas.drawText("" + (ndx+1), fXl, 0.86f*iIconSize, paIcon);	            	
			paIcon.setTextSize(ELEM_REST * fPx);
			paIcon.setShadowLayer(ELEM_REST * fShadow / 2f, ELEM_REST * fShadow, ELEM_REST * fShadow,0xff000000);
			myCanvas.drawText(makeLocal(elemMass[ndx]), fXl, fY0, paIcon);
			myCanvas.drawText(elemShel[ndx], fXl, 0.96f*iIconSize, paIcon);
			paIcon.setTextAlign(Paint.Align.RIGHT);
			sRest = elemOxid[ndx];
			int i = sRest.indexOf(',');
			while (i >= 0) {
				myCanvas.drawText(sRest.substring(0, i), fXr, fY0, paIcon);
				sRest = sRest.substring(i + 1);
				fY0 += fDy;
				i = sRest.indexOf(',');
			}
			myCanvas.drawText(sRest, fXr, fY0, paIcon);
		}

		if ((riFgIcon != 0) && (stIcon != ICON_TYPE.NO_BACKGROUND)) {
			myCanvas.drawBitmap(bmShine, null, new Rect(0,0,iIconSize, iIconSize), null);
		}
		return myBitmap;
	}
	/**
	 * Splits a piece of text at each newline or carriage return, adding that line's bitmap and
	 * then a row break, and adds the part after the last break; a carriage return followed by a
	 * newline therefore gives two row breaks.
	 */
	private void buildText (String sIn, int iOutStart, int iBxSize){
		Bitmap bmText;
		int iEnd, iChar, iStart;

		iStart = 0;
		iEnd = sIn.length();
		for (iChar = 0; iChar < iEnd; iChar++) {
			if ((sIn.charAt(iChar) == '\n') || (sIn.charAt(iChar) == '\r')) {
				if (iChar > 0) {
					bmText = buildLine(sIn.substring(iStart,iChar),iBxSize, false);
					moOut.add(bmText);
				}
				moOut.addLine();
				iStart = iChar+1;
			}
		}
		if (iStart < iEnd){
			bmText = buildLine(sIn.substring(iStart,iEnd),iBxSize, false);
			moOut.add(bmText);
		}
	}

	/**
	 * Renders one line as a bitmap iSize high, wide enough for the text plus the italic lean on
	 * both sides and the shadow. The lean margin is skew times size divided by 3: italic skew
	 * -0.25 at size 66 gives 5.5 pixels. Icons use bold in the icon color, with three-letter
	 * symbols squeezed to 80 percent; text uses the chosen font and color.
	 */
	private Bitmap buildLine(String sIn, int iSize, boolean bIcon) {
		float fPx, fShadow, fSkew;

		fPx = iSize * ELEM_FONT;
		fShadow = 0;
		if (bFontShadow) {
			fShadow = fPx / SHADOW_PART;
		}
		paText.setTextAlign(Paint.Align.LEFT);
		paText.setTextSize(iSize * ELEM_FONT);
		paText.setTextScaleX(1.0f);
		paText.setShadowLayer(fShadow / 2f, fShadow, fShadow, 0xff000000);
		fSkew = (-paText.getTextSkewX() * iSize / 3f);
		if (bIcon) {
			paText.setTypeface(Typeface.DEFAULT_BOLD);			
			paText.setColor(iIconColor);
			if (sIn.length() == 3) {
				paText.setTextScaleX(0.8f);
			}
		} else {
			paText.setTypeface(tfFontType);			
			paText.setColor(iFontColor);
		}
		// At least 1 pixel wide, so an empty string still gives a valid bitmap.
		int iWid = (int)Math.max(1, 0.5f + paText.measureText(sIn) + 2f*fSkew + fShadow);
		Bitmap myBitmap = Bitmap.createBitmap(iWid, iSize, Bitmap.Config.ARGB_8888);
		Canvas myCanvas = new Canvas(myBitmap);
		myCanvas.drawText(sIn, fSkew, ELEM_BOTT * iSize, paText);
		return myBitmap;
	}

	// ======================== input modification section =====================================
	private void buildArray() { // the current output text to be processed
		String sEdit, sNewElems, sSymbol;
		int iLen, ndx, iHardLFs, iCntNew;
		boolean bHasText, lastSelMark[], bFnd;

		sEdit = myEdit.getText().toString();
		// Typing debug! opens the debug panel and clears the text instead of scanning it.
		if (sEdit.equals("debug!")) {
			hideKeyboard();
			myEdit.setText("");
			llTest.setVisibility(View.VISIBLE);
		} else {

			iCntNew = 0;
			iLen = sEdit.length();
			sNewElems = "";

			// The marks of the previous scan are copied so they can be restored below.
			lastSelMark = new boolean[selMark.size()];
			for (int i = 0; i < lastSelMark.length; i++) {
				lastSelMark[i] = selMark.get(i);
			}

			// Counting hard line breaks separates them from wrapped lines. When the text wraps,
			// the editor font shrinks: 4 lines with 1 hard break means 2 wrapped lines and a
			// factor of 0.9 / 2.
			iHardLFs = myEdit.getText().toString().length()
					- myEdit.getText().toString().replaceAll("\n", "").length();
			if (myEdit.getLineCount() > iHardLFs + 1) {
				myEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,myEdit.getTextSize() * 0.9f / (myEdit.getLineCount() - 1 - iHardLFs));
			}

			selData.clear();
			selIndex.clear();
			selMark.clear();
			selWarn.clear();
			for (int i = 0; i < elemSymb.length; i++) {
				elemCount[i] = 0;
			}
			// Every substring of one to three characters at every position is tried, ignoring
			// case, so overlapping matches are all listed: Cook yields C, Co, O, O [2] and K.
			for (int i = 0; i < iLen; i++) {
				for (int j = 1; j <= 3; j++) {
					if (i + j <= iLen) {
						sSymbol = sEdit.substring(i, i + j).toLowerCase();
						ndx = symbIndexOf(sSymbol);
						if (ndx >= 0) {
							sNewElems = sNewElems + sSymbol + ",";
							buildItem(ndx, iCntNew, i);
							iCntNew++;
						}
					}
				}
			}
			// Text of only whitespace counts as blank; blank text disables saving and the slider.
			bHasText = (sEdit.replaceAll("\\s*", "").length() > 0);
			saveButton.setEnabled(bHasText);
			sbBoxSize.setEnabled(bHasText);
			btnWall.setEnabled(bHasText || ibZoomOut.isEnabled());
			// When the new symbol list extends or shortens the old one, as when typing or deleting
			// at the end, the marks of the leading entries are restored and their rows checked
			// again; any other change leaves all marks cleared and resets the adapter.
			if (sNewElems.startsWith(sLastElems)
					|| sLastElems.startsWith(sNewElems)) {
				lvElems.clearChoices();
				myAdapter.notifyDataSetChanged();
				for (int i = 0; i < Math.min(iCntNew, lastSelMark.length); i++) {
					if (lastSelMark[i]) {
						selMark.set(i, lastSelMark[i]);
						bFnd = false;
						// The row is found by its label, which the [n] counter keeps unique.
						for (int j = 0; (!bFnd)&&(j < lvElems.getCount()); j++) {
							if (lvElems.getItemAtPosition(j).equals(selData.get(i))) {
								lvElems.setItemChecked(j, true);
								bFnd = true;
							}
						}
					}
				}
			} else {
				setListAdapter(myAdapter);
			}
			sLastElems = sNewElems;
			buildOutput();
		}
	}

	/**
	 * Appends one match to the parallel lists, unchecked and not warned. The first match of an
	 * element is labeled symbol: name (atomic number), and later ones add [2], [3] and so on from
	 * elemCount.
	 */
	private void buildItem(int elIndex, int arIndex, int inpIndex) {
		selIndex.add(inpIndex);
		selMark.add(false);
		selWarn.add(false);

		if (elemCount[elIndex]++ > 0) {
			selData.add(elemSymb[elIndex] + ": " + elemName[elIndex] + " ("
					+ (elIndex + 1) + ") [" + elemCount[elIndex] + "]");
		} else {
			selData.add(elemSymb[elIndex] + ": " + elemName[elIndex] + " ("
					+ (elIndex + 1) + ")");
		}
	}

	// returns the index of the element symbol, or -1 when not found
	private int symbIndexOf(String myInput) {
		// Searches from the last element down, comparing case-insensitively.
		int i = elemSymb.length - 1;
		String sLower = myInput.toLowerCase();

		while ((i >= 0) && !sLower.equals(elemSymb[i].toLowerCase())) {
			i--;
		}
		return (i);
	}

	// ========================= methods to handle the menus =================================
	@Override
	public boolean onCreateOptionsMenu(Menu myMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, myMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem myItem) {
		// Each settings item opens GetPreferences with its own layout and fields; the result
		// returns to onActivityResult under the MENU_ request code.
		switch (myItem.getItemId()) {
		case R.id.fileprefs:
			startPrefMenu(MENU_FILE, R.xml.filepreferences, "", "", "NOT", "", "");
			break;
		case R.id.iconprefs:
			startPrefMenu(MENU_ICON, R.xml.iconpreferences, KEY_ICONCOLOR, KEY_ICONBCOLOR, "SLIDER","",KEY_ICONBG);
			break;
		case R.id.fontprefs:
			startPrefMenu(MENU_FONT, R.xml.fontpreferences, KEY_FONTCOLOR, KEY_FONTBCOLOR, "BUTTON",KEY_FONTTYPE,"");
			break;
		case R.id.menuhelp:
			startActivity(new Intent(this, ShowHelp.class));
			break;
		}
		return true;
	}

	/**
	 * Passes the layout id as a string, the preference keys for the colors, list and image, the
	 * alpha mode, the density and the screen size to GetPreferences, and starts it for a result
	 * under menuType. Empty strings stand for fields that screen does not use.
	 */
	private void startPrefMenu(int menuType, int screenId, String sColorField, String sColorBField, String ShowAlpha, String newList, String sImageField) {
		Intent inStart;
		Bundle bndStart;

		inStart = new Intent(this, GetPreferences.class);
		bndStart = new Bundle();
		bndStart.putString("ScreenId", "" + screenId);
		bndStart.putString("ColorPrefField", sColorField);
		bndStart.putString("ColorPrefBField", sColorBField);
		bndStart.putString("ShowAlpha", ShowAlpha);
		bndStart.putString("NewList", newList);
		bndStart.putString("ImageField", sImageField);
		bndStart.putString("Collection", "ICONS");		
		bndStart.putFloat("fDensity", fDensMult); // density multiplier for lists
		bndStart.putInt("WpWidth", dm.widthPixels);
		bndStart.putInt("WpHeight", dm.heightPixels);
		inStart.putExtras(bndStart);
		startActivityForResult(inStart, menuType);
	}

	/**
	 * Reads one group of settings into fields, storing a default for any empty value so later
	 * reads find it.
	 */
	private void setPrefs(int iType) {
		String sRef;
		switch (iType) {
		case MENU_FILE:
			/* get the preferences: filesave */
			iJpgQual = Integer.parseInt("0"+myPrefs.getString(KEY_IMAGEQ, "90"));
			sFileType = myPrefs.getString(KEY_FILETYPE, "");
			bShowFSDial = myPrefs.getBoolean(KEY_SHOWFSDIAL, false);
			bShowWPDial = myPrefs.getBoolean(KEY_SHOWWPDIAL, false);
			bAutoSize = myPrefs.getBoolean(KEY_AUTOSIZE, true);

			// get the default save location if not set...
			sSavePath = myPrefs.getString(KEY_SAVEPATH, "").trim();
			// An empty path defaults to a folder named after the app on external storage; any path
			// gets a trailing separator so file names can be appended, and the corrected value is
			// stored.
			if (sSavePath.length() == 0) {
				sSavePath = Environment.getExternalStorageDirectory()
				+ File.separator + getString(R.string.app_name)
				+ File.separator;
				setPref(KEY_SAVEPATH, sSavePath);
			} else if (!sSavePath.endsWith(File.separator)) {
				sSavePath = sSavePath.concat(File.separator);
				setPref(KEY_SAVEPATH, sSavePath);
			}
			break;
		case MENU_FONT: 
			// gather preferences for the font: colors, style, alignment, size, shadow
			sRef = myPrefs.getString(KEY_FONTCOLOR,"");
			// Colors are stored as decimal strings of the int color; an empty one takes the color
			// resource and is stored.
			if (sRef.length()==0) {
				iFontColor = Color.parseColor(getString(R.color.textcolor));
				setPref(KEY_FONTCOLOR, ""+iFontColor);
			} else {
				iFontColor = Integer.parseInt(sRef);
			}
			sRef = myPrefs.getString(KEY_FONTBCOLOR,"");
			if (sRef.length()==0) {
				iFontBColor = Color.parseColor(getString(R.color.textbackground));
				setPref(KEY_FONTBCOLOR, ""+iFontBColor);
			} else {
				iFontBColor = Integer.parseInt(sRef);
			}
			myBack.setBackgroundColor(iFontBColor);
			iStyle = Integer.parseInt(myPrefs.getString(KEY_FONTSTYLE, "0"));
			setFont(myPrefs.getString(KEY_FONTTYPE, ""), iStyle);
			String sAlign = myPrefs.getString(KEY_FONTALIGN, "CENTER");
			if (sAlign.equals("LEFT")) {
				iAlign = Gravity.LEFT;
			} else if (sAlign.equals("RIGHT")) {
				iAlign = Gravity.RIGHT;
			} else {
				iAlign = Gravity.CENTER_HORIZONTAL;
			}
			myEdit.setGravity(iAlign | Gravity.CENTER_VERTICAL);
			// Moving the slider runs its listener, which stores the value and sets iBoxSize; the
			// next line repeats the calculation because the listener does not run when the
			// progress is unchanged.
			sbBoxSize.setProgress(myPrefs.getInt(KEY_BOXSIZE,33));
			iBoxSize = iMaxBoxSize * sbBoxSize.getProgress()/100;
			bFontShadow = myPrefs.getBoolean(KEY_FONTSHAD, true);
			break;
		case MENU_ICON: 
			// gather preferences for the icon: type, colors, background and shine
			sRef = myPrefs.getString(KEY_ICONTYPE,"BASIC");
			// Unknown values fall back to the basic style.
			if (sRef.equals("PLAIN")) {
				stIcon = ICON_TYPE.TEXT_ONLY;
			} else if (sRef.equals("NOICON")) {
				stIcon = ICON_TYPE.NO_BACKGROUND;
			} else if (sRef.equals("COMPLEX")) {
				stIcon = ICON_TYPE.COMPLEX_ICON;
			} else {
				stIcon = ICON_TYPE.BASIC_ICON;
			}

			sRef = myPrefs.getString(KEY_ICONCOLOR,"");
			if (sRef.length()==0) {
				iIconColor = Color.parseColor(getString(R.color.iconcolor));
				setPref(KEY_ICONCOLOR, ""+iIconColor);
			} else {
				iIconColor = Integer.parseInt(sRef);
			}

			sRef = myPrefs.getString(KEY_ICONBCOLOR,"");
			if (sRef.length()==0) {
				iIconBColor = Color.parseColor(getString(R.color.iconbackground));
				setPref(KEY_ICONBCOLOR, ""+iIconBColor);
			} else {
				iIconBColor = Integer.parseInt(sRef);
			}

			// only accept background icon ids within the range of the background drawables
			sRef = myPrefs.getString(KEY_ICONBG, "");
			if ((sRef.length()!=0)&&(Integer.parseInt(sRef)>R.drawable.icon00)&&(Integer.parseInt(sRef)<R.drawable.icon99)){
				riBgIcon = Integer.parseInt(sRef);				
			} else {
				riBgIcon = 0;
				setPref(KEY_ICONBG, ""+riBgIcon);
			}
			if (riBgIcon == 0) {
				bmBgIcon = null;
			} else {
				// Decoded with bfImportOpts, whose sample size is 1 at this point.
				bmBgIcon = BitmapFactory.decodeResource(getResources(), riBgIcon, bfImportOpts);				
			}

			sRef = myPrefs.getString(KEY_ICONFG,"NONE");
			if (sRef.equals("ROUND")) {
				riFgIcon = R.drawable.shine_round;
			} else if (sRef.equals("SQUARE")) {
				riFgIcon = R.drawable.shine_square;
			} else if (sRef.equals("ACROSS")) {
				riFgIcon = R.drawable.shine_across;
			} else if (sRef.equals("SHADOW")) {
				riFgIcon = R.drawable.shine_shadow;
			} else {
				riFgIcon = 0;
			}
			if (riFgIcon == 0) {
				bmShine = null;
			} else {
				bmShine = BitmapFactory.decodeResource(getResources(), riFgIcon, bfImportOpts);				
			}
			break;
		}
	}
	private void setPref(String key, String value) {
		SharedPreferences.Editor editor = myPrefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	private void setPref(String key, int value) {
		SharedPreferences.Editor editor = myPrefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Fills the static font arrays from the map of font paths to names. Fonts whose name ends in
	 * bold or italic are variants and get no slot; each base font gets a display name from its
	 * file name and flags telling whether bold, italic and bold-italic variants exist.
	 */
	protected void getFonts() {
		// enumerate all available fonts
		hmFonts = FontManager.enumerateFonts();
		ArrayList<String> sortedKeys=new ArrayList<String>(hmFonts.keySet());
		Collections.sort(sortedKeys);

		int iCnt = 0;
		for (String keyPath:sortedKeys){
			if (!hmFonts.get(keyPath).toLowerCase().endsWith("bold") &&
				!hmFonts.get(keyPath).toLowerCase().endsWith("italic")){
				iCnt++;
			}
		}
		entries = new String[iCnt];
		entrytext = new String[iCnt];
		entryValues = new String[iCnt];
		entryBold = new boolean[iCnt];
		entryItal = new boolean[iCnt];
		entryItBo = new boolean[iCnt];

		iCnt = -1;
		for (String keyPath:sortedKeys){
			if (!hmFonts.get(keyPath).toLowerCase().endsWith("bold") && 
				!hmFonts.get(keyPath).toLowerCase().endsWith("italic")) {				
				iCnt++;
				// The display name drops the folders, splits joined words and drops .ttf:
				// /fonts/SerifText_Wide.ttf becomes Serif Text Wide.
				String sFontName = 
					keyPath.replaceAll("^/.*/", "")
					.replaceAll("([a-z])[-_]*([A-Z])", "$1 $2")
					.replace(".ttf", "");
				entrytext[iCnt] = hmFonts.get(keyPath);
				entries[iCnt] = sFontName;
				entryValues[iCnt] = keyPath;
				entryBold[iCnt] = false;
				entryItal[iCnt] = false;
				entryItBo[iCnt] = false;
			}
		}

		// A variant belongs to a base font when its lowercase name starts with the base name; the
		// words bold and italic in its name decide which flag it sets.
		iCnt = -1;
		for (CharSequence csFont:entrytext){
			iCnt++;
			String sFontName = csFont.toString().toLowerCase();
			for (String keyPath:sortedKeys){
				String sName = hmFonts.get(keyPath).toLowerCase();
				if (sName.startsWith(sFontName)) {
					boolean bBoldFnd = sName.contains("bold");
					boolean bItalFnd = sName.contains("italic");
					if (bBoldFnd && !bItalFnd) {
						entryBold[iCnt] = true;
					}
					if (!bBoldFnd && bItalFnd) {
						entryItal[iCnt] = true;
					}
					if (bBoldFnd && bItalFnd) {
						entryItBo[iCnt] = true;
					}
				}
			}
		}
	}

	/**
	 * Bold is faked by the paint and italic made by a -0.25 skew, so both work with any font file.
	 * A path that fails to load leaves the default typeface.
	 */
	private void setFont(String sFontPath,int iFontStyle) {
		boolean bBoldIn, bItalIn;
		bBoldIn = ((iFontStyle&Typeface.BOLD) == Typeface.BOLD);
		bItalIn = ((iFontStyle&Typeface.ITALIC) == Typeface.ITALIC);		
		tfFontType = Typeface.DEFAULT;
		paText.setFakeBoldText(bBoldIn);
		if (bItalIn) {
			paText.setTextSkewX(-0.25f);
		} else {
			paText.setTextSkewX(0.0f);
		}
		if (sFontPath.length()>0) {
			try {
				tfFontType = Typeface.createFromFile(sFontPath);
			} catch (Exception e)  {
			}
		}
	}

	/**
	 * Copies the pixels out to a memory-mapped temporary file, drops the reference to the
	 * original, and creates a new bitmap of the same size and config, which createBitmap makes
	 * mutable, from those pixels.
	 */
	protected static Bitmap convertToMutable (Bitmap imgIn) {

		// this is the file going to use temporally to save the bytes. 
		// This file will not be a image, it will store the raw image data.
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

		// Open an RandomAccessFile
		// Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
		// into AndroidManifest.xml file
		try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {

			// get the width and height of the source bitmap.
			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Bitmap.Config type = imgIn.getConfig();

			// Copy the byte to the file
			// Assume source bitmap loaded using options.inPreferredConfig = Config.ARGB_8888;
			FileChannel channel = randomAccessFile.getChannel();
			// The mapping is rowBytes times height bytes, for example 480 x 4 x 400 = 768,000 for
			// a 480 x 400 ARGB_8888 bitmap.
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
			imgIn.copyPixelsToBuffer(map);
			// release the source bitmap, this will be no longer used.
			imgIn = null;
			System.gc();
			// Create a new bitmap to load the bitmap again. Probably the memory will be available. 
			imgIn = Bitmap.createBitmap(width, height, type);
			map.position(0);
			// load it back from temporary 
			imgIn.copyPixelsFromBuffer(map);
			// close the temporary file and channel , then delete that also
			channel.close();
			randomAccessFile.close();

		} catch (IOException e) {
			// If opening or mapping the file fails, the mutable copy is made in memory.
			e.printStackTrace();
			imgIn = imgIn.copy(imgIn.getConfig(), true);
		} finally {
			// delete the temp file
			file.delete();
		}

		return imgIn;
	}

	// ================================= other general methods ==============================
	private void hideKeyboard() {
		immMain.hideSoftInputFromWindow(myEdit.getWindowToken(), 0);
	}

	protected long getFreeRam() {
		// Free system memory in bytes as reported by the activity manager; adjustViewHeights logs
		// it in MB.
		amSys.getMemoryInfo(miSys);
		return miSys.availMem;
	}

	protected long getFreeHeap() {
		return Debug.getNativeHeapFreeSize();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window myWindow = getWindow();
		log("Window attached: " + myWindow.toString());
		// The window format and the gradient background are set here, once the window exists;
		// btnTest clears the background again.
		myWindow.setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		myScreen.setBackgroundResource(R.drawable.gradient_main);
	}

	protected void say(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	protected void warn(String sUserTxt, String sLogTxt){
		Toast myToast;
		
		// Shown longer than say, at the top, on a red background; only the user text is shown.
		myToast = Toast.makeText(this, sUserTxt, Toast.LENGTH_LONG);
		myToast.setGravity(Gravity.TOP,0,myToast.getYOffset());
		myToast.getView().setBackgroundColor(0xdfff0000);
		myToast.show();
	}
	protected void log(String sLogTxt) {
		// Overwrites the debug text view, so only the latest message is visible.
		tvTest.setText(sLogTxt);
	}

	/**
	 * Which dialog opened last; OKONLY and UNDEFINED fall through to no action in onDismiss.
	 */
	private enum DIALOG_TYPE {
		UNDEFINED, OKONLY, SAVEFILE, OVERWRITE, SAVEWP
	}

	/**
	 * NONE until a finger goes down on the text view, DRAG for one finger and ZOOM for a pinch.
	 */
	private enum GEST_MODE {
		NONE, DRAG, ZOOM
	}

	/**
	 * Chosen from the icon type setting: NOICON gives NO_BACKGROUND, PLAIN gives TEXT_ONLY,
	 * COMPLEX gives COMPLEX_ICON and anything else BASIC_ICON; TEXT_ONLY draws the background and
	 * symbol without border or numbers.
	 */
	private enum ICON_TYPE {
		NO_BACKGROUND, TEXT_ONLY, BASIC_ICON, COMPLEX_ICON
	}
}
