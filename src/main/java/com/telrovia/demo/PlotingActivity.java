/*
 * Draws two line plots from a byte-array datalog passed in the "datalogs" extra. parseData first
 * reads a title, a domain label and two range labels, each a length byte followed by that many
 * UTF-8 bytes. It then reads four bytes holding the series count and three item widths. Last come
 * seriesCount fixed-width strings for each of the three columns in turn. onCreate parses those
 * strings as floats, plots the second and third columns, and finishes on any malformed input.
 */
package com.telrovia.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class PlotingActivity extends Activity {

    private XYPlot plot1;
    private XYPlot plot2;
    private String title;
    private String domainLabel;
    private String rangeLabel1;
    private String rangeLabel2;

    private int seriesCount;
    private int itemSize1;
    private int itemSize2;
    private int itemSize3;
    private byte[] rawData;
    public byte[] datalog;

    private String [] labels1;
    private String [] labels2;
    private String [] labels3;

    /**
     * Throws unless the range from start for length bytes lies inside msg. Length is compared with
     * msg.length - start, which cannot overflow, instead of adding start and length. With 10
     * bytes, start 8 and length 2 pass, while length 3 throws.
     */
    private static void checkRange (byte[] msg, int start, int length)
    {
        if (start < 0 || length < 0 || start > msg.length || length > msg.length - start)
            throw new IllegalArgumentException("Malformed datalog");
    }

    private void parseData (byte[] msg)
    {
        // A null or empty buffer leaves every field unset, so labels1 stays null and onCreate
        // finishes.
        if (msg != null && msg.length != 0) {

            rawData = msg.clone();
            // Masking with 0xFF reads the length byte as unsigned, 0 to 255; byte 0xC8 gives 200,
            // not -56.
            int len = msg[0] & 0x000000FF;
            checkRange(msg, 1, len);
            byte [] titleBytes = new byte [len];
            System.arraycopy(msg,1,titleBytes,0,len);
            // offset now points at the domain label's length byte; with a 5-byte title it is 6.
            int offset = len + 1;
            try {
                title = new String(titleBytes, "UTF-8");
            } catch (UnsupportedEncodingException ue) {
            }
            //domainLabel
            checkRange(msg, offset, 1);
            // Each label repeats the title's steps: check that the length byte exists, read it,
            // check that its payload fits, copy, then move offset past both.
            len = msg[offset] & 0x000000FF;
            checkRange(msg, offset + 1, len);
            byte [] domainLabelBytes = new byte [len];
            System.arraycopy(msg ,offset + 1 ,domainLabelBytes ,0 , len);
            offset += len + 1;
            try {
                domainLabel = new String (domainLabelBytes,"UTF-8");
            } catch (UnsupportedEncodingException ue) {}
            //rangeLabel1
            checkRange(msg, offset, 1);
            len = msg[offset] & 0x000000FF;
            checkRange(msg, offset + 1, len);
            byte [] rangeLabel1Bytes = new byte [len];
            System.arraycopy(msg ,offset + 1,rangeLabel1Bytes, 0, len);
            offset += len + 1;
            try {
                rangeLabel1 = new String (rangeLabel1Bytes,"UTF-8");
            } catch (UnsupportedEncodingException ue) {}
            //rangeLabel2
            checkRange(msg, offset, 1);
            len = msg[offset] & 0x000000FF;
            checkRange(msg, offset + 1, len);
            byte [] rangeLabel2Bytes = new byte [len];
            System.arraycopy (msg, offset + 1, rangeLabel2Bytes, 0, len);
            offset += len + 1;
            try {
                rangeLabel2 = new String (rangeLabel2Bytes,"UTF-8");
            } catch (UnsupportedEncodingException ue) {}
            //read data info
            checkRange(msg, offset, 4);
            // These four bytes are read signed, so values from 128 to 255 become negative and are
            // rejected below.
            seriesCount = msg[offset ];
            itemSize1 = msg[offset + 1];
            itemSize2 = msg[offset + 2];
            itemSize3 = msg[offset + 3];
            offset += 4;
            if (seriesCount < 0 || itemSize1 < 0 || itemSize2 < 0 || itemSize3 < 0)
                throw new IllegalArgumentException("Malformed datalog");
            // The product is at most 127 × 381 = 48387, so it cannot overflow an int, and this one
            // check covers all three loops below.
            checkRange(msg, offset, seriesCount * (itemSize1 + itemSize2 + itemSize3));

            labels1 = new String [seriesCount];
            labels2 = new String [seriesCount];
            labels3 = new String [seriesCount];

            // One buffer per column is reused; new String copies the bytes, so each label keeps
            // its own text.
            byte [] label1Bytes = new byte [itemSize1 ];
            byte [] label2Bytes = new byte [itemSize2 ];
            byte [] label3Bytes = new byte [itemSize3 ];

            // Columns are stored one after another. With seriesCount 2 and widths 3, 4 and 4, the
            // three columns start at offsets +0, +6 and +14.
            for (int i = 0 ; i < seriesCount ; i++) {
                System.arraycopy(msg, offset, label1Bytes, 0, itemSize1);
                offset += itemSize1;
                try {
                    labels1[i] = new String(label1Bytes, "UTF-8");
                } catch (UnsupportedEncodingException ue) {}
            }
            for (int i = 0 ; i < seriesCount ; i++) {
                System.arraycopy (msg, offset, label2Bytes, 0, itemSize2);
                offset += itemSize2;
                try {
                    labels2[i] = new String (label2Bytes, "UTF-8");
                } catch (UnsupportedEncodingException ue) {}
            }
            for (int i = 0 ; i < seriesCount; i++) {
                System.arraycopy(msg, offset, label3Bytes, 0, itemSize3);
                offset += itemSize3;
                try {
                    labels3[i] = new String (label3Bytes, "UTF-8");
                } catch (UnsupportedEncodingException ue) {}
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ploting);
        Intent intent = getIntent();
        if(intent == null )
            finish();

        datalog = intent.getByteArrayExtra("datalogs");
        try {
            // A failed range check clears labels1, so the single null test below covers both a
            // malformed and an absent datalog.
            parseData ( datalog);
        } catch (IllegalArgumentException e) {
            labels1 = null;
        }
        if (labels1 == null) {
            finish();
            return;
        }
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_ploting);
        plot1 = (XYPlot) findViewById(R.id.mySimpleXYPlotSerie1);
        plot2 = (XYPlot) findViewById(R.id.mySimpleXYPlotSerie2);

        // Create a couple arrays of y-values to plot:

        Float[] series1Numbers = new Float[seriesCount];
        // Each array has seriesCount slots, the same length as each labels array, so the counters
        // i, j and k stay in range.
        Float[] series2Numbers = new Float[seriesCount];
        Float[] domainNumbers = new Float[seriesCount];

        try {
            int i = 0;
            for (String s : labels1) {
                // Each label must parse as a float. parseFloat trims surrounding whitespace and
                // throws NumberFormatException on anything else, which closes the activity as a
                // malformed datalog.
                domainNumbers[i] = Float.parseFloat (s);
                i++;
            }
            int j = 0;
            for (String s : labels2) {
                series1Numbers[j] = Float.parseFloat(s);
                j++;
            }
            int k = 0;
            for (String s :labels3) {
                series2Numbers[k] = Float.parseFloat (s);
                k++;
            }
        } catch (NumberFormatException e) {
            finish();
            return;
        }
        // Turn the above arrays into XYSeries':
        SimpleXYSeries series1 = new SimpleXYSeries(
                Arrays.asList(series1Numbers),       // SimpleXYSeries takes a List so turn our array into a List
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,        // Y_VALS_ONLY means use the element index as the x value
                rangeLabel1);                             // Set the display title of the series

        // Y_VALS_ONLY plots each value against its index, so domainNumbers reaches neither plot.
        SimpleXYSeries series2 = new SimpleXYSeries(
                Arrays.asList(series2Numbers),       // SimpleXYSeries takes a List so turn our array into a List
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,        // Y_VALS_ONLY means use the element index as the x value
                rangeLabel2);                             // Set the display title of the series


        // Create a formatter to use for drawing plot1:
        LineAndPointFormatter series1Format = new LineAndPointFormatter();
        series1Format.setPointLabelFormatter (new PointLabelFormatter());

        // The formatter's line and point styling comes from the given XML resource.
        series1Format.configure(this.getApplicationContext(), R.xml.line_point_formatter_with_plf1);

        plot1.addSeries(series1, series1Format);
        plot1.setTitle(title);
        plot1.setDomainLabel(domainLabel);
        plot1.setRangeLabel(rangeLabel1);

        // Create a formatter to use for drawing plot2:
        LineAndPointFormatter series2Format = new LineAndPointFormatter();
        series2Format.setPointLabelFormatter(new PointLabelFormatter());
        series2Format.configure(this.getApplicationContext(), R.xml.line_point_formatter_with_plf2);
        plot2.addSeries(series2, series2Format);
        plot2.setTitle(title);
        plot2.setDomainLabel(domainLabel);
        plot2.setRangeLabel(rangeLabel2);

//change the ticks per range label
        plot1.setTicksPerRangeLabel(3);
        // Domain labels are rotated 45 degrees anticlockwise so long values overlap less.
        plot1.getGraphWidget().setDomainLabelOrientation(-45);
        plot2.setTicksPerRangeLabel(3);
        plot2.getGraphWidget().setDomainLabelOrientation(-45);

    }
}
