/*
 * Holds the Paint objects used to draw the speed sign and its texts, set up in three steps. init
 * sets colours and styles and loads typefaces. applyTextSize scales the texts and the warning
 * stroke widths from one base size, and applySignRadius attaches shaders sized to the sign. The
 * fields are null until init runs, and the size-dependent settings match the view only after both
 * apply methods have been called with its current dimensions.
 */
package com.selmezo.maxspeedalert;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;

import static android.graphics.Color.rgb;
import static android.graphics.Paint.ANTI_ALIAS_FLAG;
import static android.graphics.Paint.Style.FILL;

public class Palette {

  public Paint blackStroke;
  public Paint lightGreyStroke;
  public Paint smallItalic;
  public Paint mediumWhite;

  public Paint blackStraight;
  public Paint paintShadow;
  public Paint yellowWarningStroke;

  public Paint gradientFill;
  public Paint filledRed;
  public Paint filledOffWhite;
  public Paint redWarningStroke;
  public Paint whiteItalic;

  public void init(boolean isInEditMode, Context context) {
    // The lightest grey fills the sign face; the lighter grey is used for the light stroke and the
    // small text.
    final int lightestGrey = rgb(248, 248, 248);
    final int lighterGrey = rgb(240, 240, 240);

    filledRed = new Paint(ANTI_ALIAS_FLAG);
    filledRed.setStyle(Paint.Style.FILL);
    filledRed.setColor(Color.RED);

    filledOffWhite = new Paint(ANTI_ALIAS_FLAG);
    filledOffWhite.setStyle(FILL);
    filledOffWhite.setColor(lightestGrey);

    gradientFill = new Paint(ANTI_ALIAS_FLAG);
    gradientFill.setStyle(FILL);

    lightGreyStroke = new Paint(ANTI_ALIAS_FLAG);
    lightGreyStroke.setStyle(Paint.Style.STROKE);
    lightGreyStroke.setColor(lighterGrey);
    lightGreyStroke.setStrokeWidth(5);

    blackStroke = new Paint(ANTI_ALIAS_FLAG);
    blackStroke.setStyle(Paint.Style.STROKE);
    blackStroke.setColor(Color.BLACK);
    blackStroke.setStrokeWidth(15);

    // No style is set, so it keeps Paint's default fill style; its width is set later in
    // applyTextSize.
    yellowWarningStroke = new Paint(ANTI_ALIAS_FLAG);
    yellowWarningStroke.setColor(rgb(0xff, 0x99, 0x00));

    redWarningStroke = new Paint(ANTI_ALIAS_FLAG);
    redWarningStroke.setColor(Color.RED);
    redWarningStroke.setStyle(Paint.Style.STROKE);
    redWarningStroke.setStrokeWidth(10);

    whiteItalic = new Paint(ANTI_ALIAS_FLAG);
    whiteItalic.setColor(Color.WHITE);

    mediumWhite = new Paint(ANTI_ALIAS_FLAG);
    mediumWhite.setColor(Color.WHITE);

    smallItalic = new Paint(ANTI_ALIAS_FLAG);
    smallItalic.setColor(lighterGrey);

    blackStraight = new Paint(ANTI_ALIAS_FLAG);
    blackStraight.setColor(Color.BLACK);

    paintShadow = new Paint(ANTI_ALIAS_FLAG);
    paintShadow.setStyle(FILL);
    paintShadow.setColor(Color.BLACK);

    // In edit mode no asset font is loaded: the two italic paints get the default italic typeface
    // and the regular ones keep the default.
    if (!isInEditMode) {
      applyTypefaces(context);
    }
    else {
      whiteItalic.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
      smallItalic.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
    }
  }

  private void applyTypefaces(Context context) {
    // Both typefaces are read from font files in the app's assets.
    final Typeface tfItalic = Typeface.createFromAsset(context.getAssets(), "fonts/LinLibertine_RIah.ttf");
    whiteItalic.setTypeface(tfItalic);
    smallItalic.setTypeface(tfItalic);
    final Typeface tfRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Carlito-Regular.ttf");
    blackStraight.setTypeface(tfRegular);
    mediumWhite.setTypeface(tfRegular);
  }

  public void applyTextSize(float textSize) {
    // With textSize 100: whiteItalic 120, smallItalic 30, blackStraight 100, mediumWhite 50 and
    // both warning strokes 10 wide.
    whiteItalic.setTextSize(textSize * 1.2f);
    smallItalic.setTextSize(textSize * 0.3f);
    blackStraight.setTextSize(textSize);
    mediumWhite.setTextSize(textSize * 0.5f);
    yellowWarningStroke.setStrokeWidth(textSize * 0.10f);
    redWarningStroke.setStrokeWidth(textSize * 0.10f);
  }

  public void applySignRadius(float signRadius) {
    // The shadow is solid black out to 80% of the radius and fades to transparent at the edge; it
    // is centred on (0,0), so drawing must happen with the canvas origin at the sign centre.
    int[] shadowColors = new int[] {Color.BLACK, Color.BLACK, Color.TRANSPARENT};
    float[] shadowPositions = new float[] {0f, 0.80f, 1.0f};
    Shader radialGradient = new RadialGradient(0, 0, signRadius, shadowColors, shadowPositions, Shader.TileMode.CLAMP);
    paintShadow.setShader(radialGradient);

    int[] gradientColors = new int[] {rgb(255, 128, 128), rgb(255, 0, 0), Color.BLACK};
    // The gradient runs from (-r/3, -r) to (r/3, r), from light red through red to black with
    // evenly spaced stops since positions is null; for r = 90 that is from (-30, -90) to (30, 90).
    Shader gradient = new LinearGradient(-signRadius / 3f, -signRadius, signRadius / 3f, signRadius, gradientColors, null, Shader.TileMode.CLAMP);
    gradientFill.setShader(gradient);
  }
}
