/*
 * Draws a ring-shaped pie chart with percentage labels and side descriptions. setData turns
 * percentages into sweep angles. onMeasure fits a square drawing area and derives the radii from
 * it. onDraw paints the slices, cuts out the center and places each percentage at its slice's
 * middle angle. It also sorts each nonzero slice's description into one of four maps by quadrant,
 * and drawDesc draws those as leader lines and stacked text beside the chart. Values, angles, the
 * boundary, the radii and the reused paint and text bounds are shared state across these methods.
 * When no data has been set before the first draw, demo values fill it.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.miletec.carcloud.common.R;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class PieChart extends View {
    private Context _ctx;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String[] _desc;
    private double[] _values;
    private double[] _value_degree;
    private String   _text1;
    private String   _text2;
    /**
     * Slice colors looked up by slice index in onDraw, so there must be at least as many colors as
     * values; setColors replaces the whole array.
     */
    private int[]    _colors = new int[] {
        0XFF5CC8CC,
        0XFFFF9085,
        0XFFACE1E3,
        0XFFFF5747,
        0XFFEFEFEF,
    };

    /**
     * One description label: the point on the chart's outer edge where its leader line starts, the
     * slice color and the text. onDraw fills it and drawDesc consumes it.
     */
    public static class DescText {
        float boundX, boundY;
        int color;
        String text;
    }

    public PieChart(Context context) {
        super(context);
        init(context, null, 0);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Copies the percentages and scales each into a sweep angle where 100 percent spans 360
     * degrees; for example 25 becomes 90 degrees. Values not summing to 100 leave a gap or wrap
     * past the starting angle.
     */
    private void setupValues(double[] values) {
        _value_degree = new double[values.length];
        _values = new double[values.length];

        for (int i=0 ; i<values.length ; i++ ) {
            _values[i] = values[i];
            _value_degree[i] = (values[i]/ 100.0) * 360.0;
        }
    }

    /**
     * Entry i describes slice i and is read for every nonzero value, so it needs at least as many
     * entries as there are values.
     */
    public void setDesc(String[] desc) {
        _desc = new String[desc.length];
        for (int i=0 ; i<_desc.length ; i++) {
            _desc[i] = desc[i];
        }
    }

    public void setColors(int[] colors) {
        _colors = new int[colors.length];
        for (int i=0 ; i<colors.length ; i++) {
            _colors[i] = colors[i];
        }
    }

    private void init( Context context, AttributeSet attrs, int defStyleAttr) {
        _ctx = context;
    }

    public void setData(double values[]) {
        setupValues(values);
    }

    public void setCenterTitle(String text1, String text2) {
        _text1 = text1;
        _text2 = text2;
    }

    /**
     * Square area the slices are drawn in; onMeasure overwrites this default with a square
     * centered in the measured size.
     */
    RectF _boundary    = new RectF(0, 0, 300.0f, 300.0f);
    Rect  _temp_bounds = new Rect();

    /**
     * Outer slice radius, inner hole radius and the radius where percentage labels sit, all
     * derived from _boundary in onMeasure.
     */
    double _r, _r2, _r_text;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each axis is sized the same way: AT_MOST is capped at 400, EXACTLY is taken as given,
        // and UNSPECIFIED falls back to 400.
        int defaultsize = 400;

        int chartPaddingVert = 15;
        int chartPaddingHori = 10;

        int widthmode  = MeasureSpec.getMode(widthMeasureSpec);
        int heightmode = MeasureSpec.getMode(heightMeasureSpec);

        int measured_height = defaultsize;
        int measured_width  = defaultsize;

        switch(heightmode) {
            case MeasureSpec.AT_MOST:
                measured_height = Math.min(MeasureSpec.getSize(heightMeasureSpec), defaultsize);
                break;

            case MeasureSpec.EXACTLY:
                measured_height = MeasureSpec.getSize(heightMeasureSpec);
                break;

            case MeasureSpec.UNSPECIFIED:
                measured_height = defaultsize;
                break;
        }

        switch(widthmode) {
            case MeasureSpec.AT_MOST:
                measured_width = Math.min(MeasureSpec.getSize(widthMeasureSpec), defaultsize);
                break;

            case MeasureSpec.EXACTLY:
                measured_width = MeasureSpec.getSize(widthMeasureSpec);
                break;

            case MeasureSpec.UNSPECIFIED:
                measured_width = defaultsize;
                break;
        }

        // The square side is the smaller dimension minus padding on both sides, centered along the
        // other axis. For example, 400 by 300 gives side 300 - 2*15 = 270, top 15, bottom 285,
        // left (400-270)/2 = 65 and right 335.
        if (measured_width < measured_height) {
            int size = measured_width - chartPaddingHori*2;
            _boundary.left = chartPaddingHori;
            _boundary.right = _boundary.left + size;
            _boundary.top = (measured_height-size)/2;
            _boundary.bottom = _boundary.top + size;
        } else {
            int size = measured_height - chartPaddingVert*2;
            _boundary.top    = chartPaddingVert;
            _boundary.bottom = size + chartPaddingVert;
            _boundary.left   = (measured_width-size) / 2;
            _boundary.right  = _boundary.left + size;
        }

        // The cast applies before the division, so the radii are whole numbers. A 270 pixel side
        // gives _r 135, _r2 67 by integer division, and _r_text 101.25.
        _r       = (int) _boundary.width() / 2;
        _r2      = (int) _boundary.width() / 4;
        _r_text  = _r * (3.0/4.0);

        // 계산한 값을 설정한다.
        setMeasuredDimension(measured_width, measured_height);
    }

    /**
     * Fills sample percentages, localized labels and center texts; it reads strings through _ctx,
     * which init stores from every constructor.
     */
    public void setupDemoValue() {
        double demo_values[] = {5, 30, 25, 10, 30};
        setupValues(demo_values);

        setDesc(new String[] {
            _ctx.getString(R.string.ec_fuelcut_driving),
            _ctx.getString(R.string.ec_accel),
            _ctx.getString(R.string.ec_dessel),
            _ctx.getString(R.string.ec_idling),
            _ctx.getString(R.string.ec_general_driving)
        });

        _text1 = "75%";
        _text2 = "10.2km/L";
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_value_degree == null) {
            setupDemoValue();
        }

        paint.setColor(Color.WHITE);
        // White disc 10 pixels wider than the slices, drawn first as a backdrop.
        canvas.drawCircle(_boundary.centerX(), _boundary.centerY(), (int)_r+10, paint);

        double degree = 0;

        // Each slice starts where the previous one ended. Angle 0 points to 3 o'clock and angles
        // grow clockwise on screen. With the demo values the sweeps are 18, 108, 90, 36 and 108
        // degrees, and the starts are 0, 18, 126, 216 and 252.
        for (int i=0 ; i<_value_degree.length ; i++) {
            paint.setColor(_colors[i]);
            if (i == 0) {
                degree = 0;
            }
            else {
                degree += _value_degree[i-1];
            }

            canvas.drawArc(_boundary, (float) (degree), (float) (_value_degree[i]), true, paint);
        }

        paint.setColor(Color.WHITE);
        // Covering the center with a white circle of radius _r2 turns the pie into a ring.
        canvas.drawCircle(_boundary.centerX(), _boundary.centerY(), (int)_r2, paint);

        // The maps are fields reused across draws, so they are emptied before being refilled.
        _smapRight.clear();
        _smapRightTop.clear();
        _smapLeft.clear();
        _smapLeftTop.clear();

        degree = 0;

        for (int i=0 ; i<_value_degree.length ; i++) {
            paint.setColor(Color.WHITE);
            if (i == 0) {
                degree = 0;
            }
            else {
                degree += _value_degree[i-1];
            }

            // The label sits at the slice's middle angle, and with screen y pointing down, cos and
            // sin give its offset from the center. The first demo slice has its middle at 9
            // degrees; with _r_text 101.25 that puts the label 100 pixels right of and 15 pixels
            // below the center.
            double current_degree = degree + _value_degree[i]/2;
            int posX = (int)(_r_text * Math.cos(current_degree / 360d * 2 * Math.PI));
            int posY = (int)(_r_text * Math.sin(current_degree / 360d * 2 * Math.PI));

            // Same angle on the outer radius: the point where this slice's leader line starts.
            int boundX = (int)(_r * Math.cos(current_degree / 360d * 2 * Math.PI));
            int boundY = (int)(_r * Math.sin(current_degree / 360d * 2 * Math.PI));

            // Zero-valued slices get neither a percentage nor a description line.
            if (_values[i] != 0) {
                paint.setTextSize(convertDpToPx(13));
                paint.setTextAlign(Paint.Align.CENTER);

                String text = String.format("%.1f%%", _values[i]);
                paint.getTextBounds(text, 0, text.length(), _temp_bounds);
                // Text is centered horizontally, and adding half its height lowers the baseline so
                // the text sits roughly centered on the label point.
                canvas.drawText(text, _boundary.centerX() + posX, _boundary.centerY() + posY + _temp_bounds.height() / 2, paint);

                float text_posX = _boundary.centerX() + posX;
                float text_posY = _boundary.centerY() + posY + (_temp_bounds.height() / 2) / 2;

                paint.setColor(Color.LTGRAY);
                paint.setStrokeWidth(2);

                DescText desctext = new DescText();
                desctext.boundX = _boundary.centerX() + boundX;
                desctext.boundY = _boundary.centerY() + boundY;
                desctext.color  = _colors[i];
                desctext.text   = _desc[i];

                // Labels are split by quadrant: right or left of center, and below (larger y) or
                // above it. The key is the distance above the chart's bottom edge, so each map
                // runs from the lowest label upward. Two labels with an equal key keep only the
                // later one.
                if (text_posX > _boundary.centerX()) {
                    if (text_posY > _boundary.centerY()) {
                        _smapRight.put( _boundary.bottom - text_posY, desctext);
                    } else {
                        _smapRightTop.put(_boundary.bottom - text_posY, desctext);
                    }
                } else {
                    if (text_posY > _boundary.centerY()) {
                        _smapLeft.put( _boundary.bottom - text_posY, desctext);
                    } else {
                        _smapLeftTop.put(_boundary.bottom - text_posY, desctext);
                    }
                }
            }
        }

        // Lower groups are drawn lowest label first, stacked upward from 20 pixels above the
        // bottom edge. Upper groups use the descending map, so the highest label comes first,
        // stacked downward from 20 pixels below the top. The casts hold because each field is
        // created as a TreeMap.
        drawDesc(canvas, _smapRight.values().iterator(),    _boundary.right,  _boundary.bottom - 20,  true,  false);
        drawDesc(canvas, ((TreeMap<Float, DescText>) _smapRightTop).descendingMap().values().iterator(), _boundary.right,  _boundary.top    + 20,  true,  true);
        drawDesc(canvas, _smapLeft.values().iterator(),     _boundary.left,   _boundary.bottom - 20,  false, false);
        drawDesc(canvas, ((TreeMap<Float, DescText>) _smapLeftTop).descendingMap().values().iterator(),  _boundary.left,   _boundary.top    + 20,  false, true);
    }

    SortedMap<Float, DescText> _smapRightTop = new TreeMap<Float, DescText>();
    SortedMap<Float, DescText> _smapRight = new TreeMap<Float, DescText>();
    SortedMap<Float, DescText> _smapLeftTop = new TreeMap<Float, DescText>();
    SortedMap<Float, DescText> _smapLeft = new TreeMap<Float, DescText>();

    /**
     * Draws each description in iterator order: a leader line from its slice edge to a row beside
     * the chart, a 20 pixel horizontal tick, then the text. Row n sits n times 40 pixels from
     * basePosY, upward unless dropDown is set. toRight chooses the side; on the left, the text is
     * shifted by its own width so that it ends at the tick.
     */
    public void drawDesc(Canvas canvas, Iterator<DescText> iter, float basePosX, float basePosY, boolean toRight, boolean dropDown) {
        int seq = 0;
        int cln_pixel = 40;

        float pixel_per = basePosY;

        while (iter.hasNext()) {
            DescText desc = iter.next();

            paint.setTextSize(convertDpToPx(12));
            paint.getTextBounds(desc.text, 0, desc.text.length(), _temp_bounds);

            float newBoundY = 0;
            if (!dropDown) {
                newBoundY = pixel_per - seq * cln_pixel;
            } else {
                newBoundY = pixel_per + seq * cln_pixel;
            }

            float newxpos = 0;
            int   dir     = 0;

            if (!toRight) {
                newxpos -= 5;
                dir = -20;
            } else {
                newxpos += 5;
                dir = 20;
            }

            paint.setColor(Color.LTGRAY);
            paint.setStrokeWidth(2);

            canvas.drawLine(desc.boundX, desc.boundY, basePosX + newxpos, newBoundY, paint);
            canvas.drawLine(basePosX + newxpos, newBoundY, basePosX + newxpos + dir, newBoundY, paint);

            if (!toRight) {
                newxpos -= _temp_bounds.width();
            }

            seq++;

            paint.setTextSize(convertDpToPx(12));
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.LEFT);

            // Moves the measured text bounds to the text position and pads them by 5 on every
            // side. Only the padded left edge, plus a 2 pixel border, is used below to place the
            // text.
            _temp_bounds.left += basePosX + newxpos + dir;
            _temp_bounds.right += basePosX + newxpos + dir;
            // Half the text height; the baseline goes a quarter of the height below the row, so
            // the text sits about centered on the tick.
            int octSize = _temp_bounds.height() / 2;
            _temp_bounds.top += newBoundY;
            _temp_bounds.bottom += newBoundY;

            setPadding(_temp_bounds, 5, 5, 5, 5);
            paint.setColor(desc.color);
            paint.setColor(Color.GRAY);

            final int border = 2;

            canvas.drawText(desc.text, _temp_bounds.left + border, newBoundY + octSize / 2, paint);
        }
    }

    /**
     * Scales by densityDpi over the baseline density of 160; for example 13 dp at 480 dpi gives 39
     * pixels, truncated toward zero.
     */
    public int convertDpToPx(float fDP) {
        return (int)(fDP * ((float)_ctx.getResources().getDisplayMetrics().densityDpi / 160.0f));
    }

    /**
     * Grows the rectangle outward by each padding; the compound assignments narrow the float
     * results back into the int fields.
     */
    public void setPadding( Rect rc, float paddingleft, float paddingright, float paddingtop, float paddingbottom) {
        rc.left   -= paddingleft;
        rc.right  += paddingright;
        rc.top    -= paddingtop;
        rc.bottom += paddingbottom;
    }
}
