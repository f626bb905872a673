/*
 * Picks the one-letter label shown in the fast-scroll bubble from the section string. It runs the
 * string through AdapterWithHeadersHelper.cleanStringForSorting first, and for strings holding '#'
 * it takes the letter from the part after the first '#'.
 */
package com.taltalin.abfrclasfr.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.taltalin.abfrclasfr.util.AdapterWithHeadersHelper;
import com.taltalin.abfrclasfr.util.LogHelper;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class GroupSectionTitleIndicator extends SectionTitleIndicator<String> {

    public GroupSectionTitleIndicator(Context context) {
        super(context);
    }

    public GroupSectionTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupSectionTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSection(String section) {
        // The test is on the raw string, but the split is on the cleaned one, so parts[1] is the
        // text between the first and second '#' of the cleaned string; for a cleaned "x#Bcd" the
        // label is "B".
        if(section.contains("#")){
            String[] parts = AdapterWithHeadersHelper.cleanStringForSorting(section).split("#");
            if(section.contains("Tauris"))
                LogHelper.d("setSection "+section);

            setTitleText(""+parts[1].charAt(0));
        } else {
            // With no '#', the label is the first character of the cleaned string.
            setTitleText(""+AdapterWithHeadersHelper.cleanStringForSorting(section).charAt(0));
        }
    }
}
