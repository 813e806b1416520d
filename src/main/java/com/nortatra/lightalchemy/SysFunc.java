/*
 * Static helpers for an Android app: locale switching, rainbow text, a snackbar and a success
 * sound, single-value lookups in the item, itemname and itemdes tables through DBLibrary, mapping
 * a frequency to a hex colour with brightness checks and adjustments, a popup title view, a bottom
 * loading dialog, and several list adapters. The database helpers each open and close their own
 * DBLibrary and database per call, so nothing stays open between calls. The colour adapters feed
 * each row's colour string to isBright to pick a black or transparent backing. The checkbox popup
 * adapters record ticks per position in a SparseBooleanArray, which callers read back through
 * getCheckedItems.
 */
package com.nortatra.lightalchemy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members and nested classes, so its helpers are called without an instance; the
 * one piece of shared state is the public colors array.
 */
public class SysFunc {



    //set language
    public static void setLang(Context context, int pos){
        // Maps a menu position to a locale: 0 English, 1 and 2 simplified and traditional Chinese,
        // 3 Japanese, 4 to 10 fixed language-country pairs; any other value, including negatives,
        // falls to the default branch and uses the device default, since Java matches a default
        // label wherever it appears in the switch.
        Locale locale = null;
        switch (pos) {
            default:
                locale = Locale.getDefault();
                break;
            case 0:
                locale = Locale.ENGLISH;
                break;
            case 1:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 2:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case 3:
                locale = Locale.JAPANESE;
                break;
            case 4:
                locale = new Locale("ru", "RU");
                break;
            case 5:
                locale = new Locale("hu", "HU");
                break;
            case 6:
                locale = new Locale("fr", "FR");
                break;
            case 7:
                locale = new Locale("de", "DE");
                break;
            case 8:
                locale = new Locale("nl", "NL");
                break;
            case 9:
                locale = new Locale("ar", "SA");
                break;
            case 10:
                locale = new Locale("th", "TH");
                break;
        }
        // Setting the JVM default as well makes locale-sensitive calls that use the default, such
        // as String.format without a locale, follow the chosen language.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // Copies the current configuration so that only the locale changes and the live
        // configuration object is not edited in place.
        Configuration   config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }


    /**
     * Public and mutable palette that getColorfulText callers can pass; its seven entries are
     * cycled in order, one per character.
     */
    public static int[] colors = {
            Color.rgb(255, 59, 48),   // Red
            Color.rgb(255, 149, 0),   // Orange
            Color.rgb(255, 204, 0),   // Yellow
            Color.rgb(52, 199, 89),   // Green
            Color.rgb(0, 122, 255),   // Blue
            Color.rgb(175, 82, 222),  // Purple
            Color.rgb(255, 45, 85)    // Pink
    };

    /**
     * Colours each UTF-16 char by index modulo the array length, e.g. "Hello" with the seven
     * colours above gives H red, e orange, l yellow, l green, o blue. Empty text returns an empty
     * span string, but an empty colors array with non-empty text throws ArithmeticException from
     * the modulo. A character outside the basic plane spans two indices and gets two spans.
     */
    public static SpannableString getColorfulText(String text, int[] colors) {
        SpannableString spannableString = new SpannableString(text);
        for (int i = 0; i < text.length(); i++) {
            int colorIndex = i % colors.length;
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(colors[colorIndex]);
            // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge of a character from
            // taking on that character's colour.
            spannableString.setSpan(colorSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }
    public static void showSnackbar(View rootView, String msg ) {
        Snackbar snackbar = Snackbar.make(rootView, msg , Snackbar.LENGTH_LONG);
        // The eight-digit code is ARGB, so CC sets the background to about 80 percent opacity over
        // the snackbar's default.
        snackbar.getView().setBackgroundColor( Color.parseColor("#CC8B004B")); // Set background color
        snackbar.show();
    }


    public static void soundsuccess(Context context){


        // Builds an android.resource URI from the package name and the raw resource's integer id,
        // which RingtoneManager can resolve like any other sound URI.
        Uri sound =  Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.succs);

        // Any failure while getting or playing the sound is caught and only printed, so a missing
        // or unplayable sound never interrupts the caller.
        try{
            Ringtone r = RingtoneManager.getRingtone(context, sound);
            r.play();
        }catch (Exception e){
            e.printStackTrace();
        }

    }



    /**
     * Returns column pos + 2 of the itemname row for item_id, e.g. pos 0 reads column index 2, so
     * positions are offset past the first two columns. If several rows match, the loop keeps
     * overwriting and the last one wins. With no match, or if any step throws (including a column
     * index past the row's width), the error is logged and the value read so far, usually null, is
     * returned.
     */
    public static String getfreqname(Context context,int pos, String item_id) {
        String freq = null;

        // Try-with-resources closes the database first and then the helper, in reverse order of
        // opening; this only compiles because DBLibrary is AutoCloseable.
        try (DBLibrary dbHelper = new DBLibrary(context); // Automatically close DBLibrary
             SQLiteDatabase db = dbHelper.getWritableDatabase()) {

            String query = "SELECT * FROM itemname WHERE item_id = ?";
            // The item_id is bound as a ? argument rather than spliced into the SQL text.
            Cursor cursor = db.rawQuery(query, new String[]{item_id});
            if (cursor.moveToFirst()) {
                do {
                    freq = cursor.getString(pos + 2);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }

        return freq;
    }
    /**
     * Same lookup and fallbacks as getfreqname, but against the itemdes table, still reading
     * column pos + 2 of the last matching row.
     */
    public static String getFreqDescription(Context context,int pos, String item_id) {
        String freq = null;

        try (DBLibrary dbHelper = new DBLibrary(context); // Automatically close DBLibrary
             SQLiteDatabase db = dbHelper.getWritableDatabase()) {

            String query = "SELECT * FROM itemdes WHERE item_id = ?";
            Cursor cursor = db.rawQuery(query, new String[]{item_id});
            if (cursor.moveToFirst()) {
                do {
                    freq = cursor.getString(pos + 2);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }

        return freq;
    }


    /**
     * Reads column index 3 of the last item row matching item_id; returns null when nothing
     * matches or the query fails.
     */
    public static String getfreq(Context context, String item_id) {
        String freq = null;

        try (DBLibrary dbHelper = new DBLibrary(context); // Automatically close DBLibrary
             SQLiteDatabase db = dbHelper.getWritableDatabase()) { // Automatically close database

            String query = "SELECT * FROM item WHERE item_id = ?";
            Cursor cursor = db.rawQuery(query, new String[]{item_id});
            if (cursor.moveToFirst()) {
                do {
                    freq = cursor.getString(3);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("FreqList", "Error fetching freq data", e);
        }

        return freq;
    }


    /**
     * Reads column index 2 of the same item row that getfreq reads column 3 from; null on no match
     * or error.
     */
    public static String getColor(Context context, String item_id) {
        String itemcolor = null;

        try (DBLibrary dbHelper = new DBLibrary(context); // Automatically close DBLibrary
             SQLiteDatabase db = dbHelper.getWritableDatabase()) { // Automatically close database

            String query = "SELECT * FROM item WHERE item_id = ?";
            Cursor cursor = db.rawQuery(query, new String[]{item_id});
            if (cursor.moveToFirst()) {
                do {
                    itemcolor = cursor.getString(2);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("ColorList", "Error fetching color data", e);
        }

        return itemcolor;
    }


    /**
     * Maps a frequency string to "#RRGGBB" by placing log10(frequency) on a 0..1 scale against
     * log10(25000), turning that into a phase of up to 4π, and taking three phase-shifted sines.
     * Example 25000: scale 1, phase 4π, red 255*0.5 = 127, green and blue 255*(0.5+0.5*0.866) =
     * 237, giving "#7FEDED". Input 1 gives phase 0 and the same colour. Zero or negative input
     * makes log10 give -Infinity or NaN, the sines become NaN, the int casts give 0, and the
     * result is "#000000". A null string throws NullPointerException, which this catch does not
     * handle.
     */
    public static String frequencyToDynamicRGB(String frequencyStr) {
        try {
            // Convert input string to double
            double frequency = Double.parseDouble(frequencyStr);

            // At exactly this frequency the phase reaches 4π; higher values simply keep cycling
            // the sines past that point.
            double maxFrequency = 25000.0;

            // Logarithmic scale for better distribution across frequency range
            double normalizedFreq = Math.log10(frequency) / Math.log10(maxFrequency);

            // Create phase offsets to get maximum color variation
            double phase = normalizedFreq * Math.PI * 4; // Multiply by 4π for 2 full cycles

            // Generate colors with different phase offsets using sine waves
            int red = (int)(255 * (0.5 + 0.5 * Math.sin(phase)));
            // Offsets of π/3 and 2π/3 keep the three channels from peaking together. Since 0.5 +
            // 0.5*sin stays in 0..1, each channel stays within 0..255 and always fits two hex
            // digits.
            int green = (int)(255 * (0.5 + 0.5 * Math.sin(phase + Math.PI / 3)));
            int blue = (int)(255 * (0.5 + 0.5 * Math.sin(phase + Math.PI * 2/3)));

            // Convert to hex format
            return String.format("#%02X%02X%02X", red, green, blue);

        } catch (NumberFormatException e) {
            Log.e("frequencyToDynamicRGB", "Invalid frequency: " + frequencyStr, e);
            return "#000000";
        }
    }

    /**
     * Uses weighted luma (299, 587, 114 per mille) on a 0..255 scale with a threshold of 180, e.g.
     * "#7FEDED" gives (127*299 + 237*587 + 237*114)/1000 = 204.1, so it is bright. An unparseable
     * code is logged and treated as dark.
     */
    public static boolean isBright(String colorCode) {
        try {
            int color = Color.parseColor(colorCode);
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            // Formula: (299*R + 587*G + 114*B) / 1000
            double brightness = (r * 299 + g * 587 + b * 114) / 1000.0;

            return brightness > 180;
        } catch (IllegalArgumentException e) {
            Log.e("isBright", "Invalid color code: " + colorCode, e);
            return false;
        }
    }
    /**
     * Returns the smallest value rounded down to whole thousands by integer division, e.g. {2500,
     * 1234, 3000} gives 1000. An empty array throws on numbers[0]. For negatives, division
     * truncates toward zero, so -1500 gives -1000. A result beyond int range wraps in the final
     * cast.
     */
    public static int commonThousandsPart(long[] numbers) {
        long minNum = numbers[0];
        for (long num : numbers) {
            if (num < minNum) {
                minNum = num;
            }
        }
        return (int) ((minNum / 1000) * 1000);
    }

    /**
     * Halves with integer division until the value is at most 9, so any input above 9 ends between
     * 5 and 9, e.g. 40 goes to 20, then 10, then 5. Inputs of 9 or less, including negatives, come
     * back unchanged.
     */
    public static int normalizeValue(int value) {
        while (value > 9) {
            value /= 2;
        }
        return value;
    }

    /**
     * Parses exactly six hex digits, with an optional leading # and surrounding whitespace, into
     * {r, g, b}, e.g. "#1A2B3C" gives {26, 43, 60}. Null, three- or eight-digit forms, and non-hex
     * text all return null instead of throwing.
     */
    public static int[] hexStringToRGB(String hexColor) {
        if (hexColor == null)
            return null;
        hexColor = hexColor.trim();
        if (hexColor.startsWith("#")) {
            hexColor = hexColor.substring(1);
        }

        if (hexColor.length() != 6){
            return null;
        }
        try {

            // Six hex digits are at most 0xFFFFFF, so they fit a signed int before the shifts
            // split out the bytes.
            int color = Integer.parseInt(hexColor, 16);

            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;

            return new int[]{r, g, b};
        } catch (NumberFormatException e) {
            return null;
        }
    }


    /**
     * Clamps the percentage to 0..100 and scales each channel by it, rounding, e.g. "#804020" at
     * 50 gives 128→64, 64→32, 32→16, so "#402010". The output is always six digits, so any alpha
     * in the input is dropped. An invalid colour string throws from parseColor, which is not
     * caught here.
     */
    public static String adjustBrightness(String colorCode, int brightnessPercent) {
        brightnessPercent = Math.max(0, Math.min(100, brightnessPercent));

        int color = Color.parseColor(colorCode);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        float brightnessFactor = brightnessPercent / 100.0f;

        int newRed = Math.round(red * brightnessFactor);
        int newGreen = Math.round(green * brightnessFactor);
        int newBlue = Math.round(blue * brightnessFactor);

        return String.format("#%02X%02X%02X", newRed, newGreen, newBlue);
    }

    // Heading view for popup dialogs
    public static TextView popupheading(Context context, String title){
        // Builds a styled title view for dialogs. Padding and compound-drawable padding are in raw
        // pixels, while setTextSize(18) uses sp by default.
        TextView titleTextView = new TextView(context);
        titleTextView.setText(title);
        titleTextView.setPadding(20, 30, 20, 30);
        titleTextView.setTextSize(18);
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setTypeface(ResourcesCompat.getFont(context, R.font.rubikregular));
        Drawable icon = ContextCompat.getDrawable(context, R.drawable.resized_icon);
        // Places the icon at the start of the text at its own intrinsic size, vertically centred
        // with the text by the gravity set below.
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        titleTextView.setCompoundDrawablePadding(20);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        titleTextView.setBackgroundColor(Color.parseColor("#680139"));
        return titleTextView;
    }

    /**
     * Wraps a bottom-positioned, cancelable loading dialog. The cancel listener may be set before
     * or after showDialog, because the dialog's own listener reads the field only when a cancel
     * happens.
     */
    public static class LoadingDialog {
        private final  Activity activity;
        private  Dialog dialog;
        private DialogInterface.OnCancelListener onCancelListener;

        public LoadingDialog(Activity activity) {
            this.activity = activity;
        }

        /**
         * Builds a fresh Dialog on every call and replaces the field, so dismissDialog only
         * reaches the most recent one; call it before showing again.
         */
        public void showDialog() {
            dialog = new Dialog(activity);
            // The title feature has to be requested before setContentView, which is why this call
            // comes first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.item_dialogloading);
            if (dialog.getWindow() != null) {
                // A transparent window background leaves only the layout's own drawing visible,
                // with no default dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                // Converts 80 dp to pixels with +0.5 rounding, e.g. density 2.0 gives 160.5,
                // truncated to 160. With BOTTOM gravity, y is the gap above the bottom edge.
                layoutParams.y = (int) (80 * activity.getResources().getDisplayMetrics().density + 0.5f);

                dialog.getWindow().setAttributes(layoutParams);
                // Runs after setAttributes so that the full-width, wrap-height size is the last
                // layout applied to the window.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            // Glide ties the GIF load to the activity's lifecycle; asGif expects the drawable to
            // be an animated GIF resource.
            ImageView gifImageView = dialog.findViewById(R.id.gifImageView);
            Glide.with(activity)
                    .asGif()
                    .load(R.drawable.loadingww)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(gifImageView);

            // Set the custom onCancelListener
            dialog.setOnCancelListener(dialogInterface -> {
                // A cancel with no listener set is ignored.
                if (onCancelListener != null) {
                    onCancelListener.onCancel(dialogInterface);
                }
            });

            dialog.show();
        }

        /**
         * Covers both a dialog that was never shown (null) and one already dismissed or cancelled.
         */
        public void dismissDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.onCancelListener = listener;
        }
    }


    /**
     * Rows show a name and, when available, its frequency with a " Hz" suffix, using a ViewHolder
     * so recycled rows skip the findViewById calls.
     */
    static class CustomAdapterIcon extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> libnameList;
        private final ArrayList<String> libFreqList;

        public CustomAdapterIcon(Context context, ArrayList<String> libnameList, ArrayList<String> libFreqList) {
            // The names list is handed to ArrayAdapter, so the row count follows libnameList;
            // libFreqList may be null or shorter.
            super(context, R.layout.itemlist_iconfrequency, libnameList);
            this.context = context;
            this.libnameList = libnameList;
            this.libFreqList = libFreqList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.itemlist_iconfrequency, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvName = convertView.findViewById(R.id.list);
                viewHolder.tvFreq = convertView.findViewById(R.id.num);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.tvName.setText(libnameList.get(position));
            // Recycled rows may carry GONE from an earlier row, so VISIBLE has to be set again
            // whenever a frequency exists.
            if (libFreqList != null && position < libFreqList.size()) {
                viewHolder.tvFreq.setText(libFreqList.get(position)+" Hz");
                viewHolder.tvFreq.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvFreq.setVisibility(View.GONE);
            }
            return convertView;
        }

        private static class ViewHolder {
            TextView tvName;
            TextView tvFreq;
        }
    }

    /**
     * Rows show a preset name and date; preDateList needs an entry for every name, or
     * get(position) throws. The layout given to super is not used for display, because getView is
     * overridden and inflates itemlist_iconpreset.
     */
    static class CustomAdapterPreset extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> preNameList;
        private final ArrayList<String> preDateList;

        public CustomAdapterPreset(Context context,  ArrayList<String> preNameList,  ArrayList<String> preDateList) {
            super(context, R.layout.itemlist_iconfrequency, preNameList);
            this.context = context;
            this.preNameList = preNameList;
            this.preDateList = preDateList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.itemlist_iconpreset, parent, false);
            }

            // No holder is kept, so both views are looked up on every bind.
            TextView tvName = convertView.findViewById(R.id.prename);
            TextView tvDate = convertView.findViewById(R.id.predate);

            tvName.setText(preNameList.get(position));
            tvDate.setText(preDateList.get(position));

            return convertView;
        }


    }

    /**
     * Like CustomAdapterIcon, but each row is tinted with its own colour string and one row can be
     * highlighted. Unlike CustomAdapterIcon, libFreqList must not be null, and libFreqListColor
     * needs a parseable colour for every position.
     */
    static class CustomAdapterIconColor extends ArrayAdapter<String> {
        private final Context context;
        private final  ArrayList<String> libnameList;
        private final  ArrayList<String> libFreqList;
        private final  ArrayList<String> libFreqListColor;

        /**
         * -1 means no row is highlighted; no list position ever matches it.
         */
        private int selectedPosition = -1;
        public CustomAdapterIconColor(Context context,  ArrayList<String> libnameList,  ArrayList<String> libFreqList,  ArrayList<String> libFreqListColor) {
            super(context, R.layout.itemlist_iconfrequency, libnameList);
            this.context = context;
            this.libnameList = libnameList;
            this.libFreqList = libFreqList;
            this.libFreqListColor = libFreqListColor;
        }
        /**
         * notifyDataSetChanged triggers a rebind, so the old highlight is cleared and the new one
         * drawn.
         */
        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.itemlist_iconfrequency, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvIcon = convertView.findViewById(R.id.iconlist);
                viewHolder.tvName = convertView.findViewById(R.id.list);
                viewHolder.tvFreq = convertView.findViewById(R.id.num);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tvName.setText(libnameList.get(position));

            if (position < libFreqList.size()) {
                viewHolder.tvFreq.setText(libFreqList.get(position)+" Hz");
                viewHolder.tvFreq.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvFreq.setVisibility(View.GONE);
            }
            // SRC_IN replaces every opaque pixel of the icon with the row colour while keeping its
            // shape.
            viewHolder.tvIcon.setColorFilter(Color.parseColor(libFreqListColor.get(position)), PorterDuff.Mode.SRC_IN);
            viewHolder.tvFreq.setTextColor(Color.parseColor(libFreqListColor.get(position)));
            viewHolder.tvName.setTextColor(Color.parseColor(libFreqListColor.get(position)));
            // Bright row colours get a black backing for contrast. The else branch matters,
            // because recycled views would otherwise keep an earlier row's black.
            if(isBright(libFreqListColor.get(position))){
                viewHolder.tvIcon.setBackgroundColor(Color.BLACK);
                viewHolder.tvFreq.setBackgroundColor(Color.BLACK);
                viewHolder.tvName.setBackgroundColor(Color.BLACK);
            }else {
                viewHolder.tvIcon.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.tvFreq.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.tvName.setBackgroundColor(Color.TRANSPARENT);
            }
            if (position == selectedPosition) {
                // Semi-transparent grey in ARGB marks the selected row; every other row is reset
                // to transparent for the same recycling reason.
                convertView.setBackgroundColor(Color.parseColor("#88888888"));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }

        private static class ViewHolder {
            ImageView tvIcon;
            TextView tvName;
            TextView tvFreq;
        }
    }

    /**
     * Preset variant: the name line carries the frequency in brackets and the second line shows
     * the duration in seconds. All four lists must cover every position.
     */
    static class CustomAdapterIconColorPreset extends ArrayAdapter<String> {
        private final Context context;
        private final  ArrayList<String> libnameList;
        private final  ArrayList<String> libFreqList;
        private final  ArrayList<String> libFreqListColor;
        private final  ArrayList<Integer> libFreqListTime;

        /**
         * -1 means no row is highlighted.
         */
        private int selectedPosition = -1;

        public CustomAdapterIconColorPreset(Context context, ArrayList<String> libnameList, ArrayList<String> libFreqList, ArrayList<String> libFreqListColor, ArrayList<Integer> libFreqListTime) {
            super(context, R.layout.itemlist_iconfrequency, libnameList);
            this.context = context;
            this.libnameList = libnameList;
            this.libFreqList = libFreqList;
            this.libFreqListColor = libFreqListColor;
            this.libFreqListTime = libFreqListTime;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.itemlist_iconfrequency, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvIcon = convertView.findViewById(R.id.iconlist);
                viewHolder.tvName = convertView.findViewById(R.id.list);
                viewHolder.tvFreq = convertView.findViewById(R.id.num);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Frequency is merged into the name text here, since the second text view shows the
            // time instead.
            viewHolder.tvName.setText(libnameList.get(position) + " (" + libFreqList.get(position) + " Hz )");

                viewHolder.tvFreq.setText(String.valueOf(libFreqListTime.get(position)) + " Seconds");

            viewHolder.tvIcon.setColorFilter(Color.parseColor(libFreqListColor.get(position)), PorterDuff.Mode.SRC_IN);
            viewHolder.tvFreq.setTextColor(Color.parseColor(libFreqListColor.get(position)));
            viewHolder.tvName.setTextColor(Color.parseColor(libFreqListColor.get(position)));
            // Same contrast rule as CustomAdapterIconColor: black backing for bright colours,
            // transparent otherwise.
            if(isBright(libFreqListColor.get(position))){
                viewHolder.tvIcon.setBackgroundColor(Color.BLACK);
                viewHolder.tvFreq.setBackgroundColor(Color.BLACK);
                viewHolder.tvName.setBackgroundColor(Color.BLACK);
            }else {
                viewHolder.tvIcon.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.tvFreq.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.tvName.setBackgroundColor(Color.TRANSPARENT);
            }
            if (position == selectedPosition) {
                convertView.setBackgroundColor(Color.parseColor("#88888888"));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }

        private static class ViewHolder {
            ImageView tvIcon;
            TextView tvName;
            TextView tvFreq;
        }
    }


    //popup start


    static class PopupDialogCustomAdapter extends ArrayAdapter<CharSequence> {
        /**
         * Single-text popup rows; the layout resource is supplied by the caller rather than fixed.
         */
        private final Context mContext;
        private final int mResource;

        /**
         * The caller's layout should contain an itemTitle view; if it does not, the row is still
         * returned, but without text.
         */
        public PopupDialogCustomAdapter(Context context, int resource, CharSequence[] items) {
            super(context, resource, items);
            mContext = context;
            mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);
            }

            TextView textView = convertView.findViewById(R.id.itemTitle);
            if (textView != null) {
                textView.setText(getItem(position));
            }

            // Apply the highlight drawable to the item view
            convertView.setBackgroundResource(R.drawable.listselecthilight);

            return convertView;
        }
    }

    static class PopupDialogCustomAdapterCheck extends ArrayAdapter<CharSequence> {
        private final Context mContext;
        /**
         * Keyed by position rather than by view, so ticks survive row recycling and scrolling;
         * unset positions read as false.
         */
        private final SparseBooleanArray checkedItems;

        /**
         * Every row uses the checkbox popup layout, which must provide item_text and
         * item_checkbox.
         */
        public PopupDialogCustomAdapterCheck(Context context, CharSequence[] items) {
            super(context, R.layout.itemlistpopup_checkbox, items);
            mContext = context;
            checkedItems = new SparseBooleanArray();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.itemlistpopup_checkbox, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.item_text);
                viewHolder.checkBox = convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.textView.setText(getItem(position));

            // Remove previous listeners to avoid unwanted calls
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            // Restores this position's tick while the listener is detached, so rebinding does not
            // write a stale value back.
            viewHolder.checkBox.setChecked(checkedItems.get(position, false));

            // The lambda captures this bind's position, so a tick always updates the row currently
            // shown in this view.
            viewHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> checkedItems.put(position, isChecked));

            return convertView;
        }

        /**
         * Returns the same array the adapter updates, not a copy, so later ticks show up in the
         * returned object.
         */
        public SparseBooleanArray getCheckedItems() {
            return checkedItems;
        }

        static class ViewHolder {
            TextView textView;
            CheckBox checkBox;
        }
    }

    static class PopupDialogCustomAdapterColor extends ArrayAdapter<CharSequence> {
        private final Context mContext;
        private final SparseBooleanArray checkedItems;
        /**
         * One colour string per item, matched by position; each must parse with Color.parseColor.
         */
        private final List<String> freqColors;

        /**
         * Same tick tracking as PopupDialogCustomAdapterCheck, plus a per-item text colour from
         * freqColors.
         */
        public PopupDialogCustomAdapterColor(Context context, List<String> freqColors, CharSequence[] items) {
            super(context, R.layout.itemlistpopup_checkbox, items);
            mContext = context;
            this.freqColors = freqColors; // Initialize freqColors
            checkedItems = new SparseBooleanArray();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.itemlistpopup_checkbox, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.item_text);
                viewHolder.checkBox = convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.textView.setText(getItem(position));
            // Throws if freqColors is shorter than the item list or holds an unparseable colour.
            viewHolder.textView.setTextColor(Color.parseColor(freqColors.get(position))); // Set text color

            // Remove previous listeners to avoid unwanted calls
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            // Tick state is restored with the listener detached, for the same recycling reason as
            // in the plain checkbox adapter.
            viewHolder.checkBox.setChecked(checkedItems.get(position, false));

            viewHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> checkedItems.put(position, isChecked));

            return convertView;
        }

        /**
         * Live array, not a copy, indexed by item position.
         */
        public SparseBooleanArray getCheckedItems() {
            return checkedItems;
        }

        static class ViewHolder {
            TextView textView;
            CheckBox checkBox;
        }
    }










}
