// Stands in for the Dorvitor kernel: a version of dot-separated numbers, such as 1.1.0.
package org.dorvitor.urii;

import java.util.Arrays;

public class Version
    {
    private final String mText;
    private final int[] mParts;

    public Version(String aText)
        {
        mText = aText;
        mParts = Arrays.stream(aText.split("\\.")).mapToInt(Integer::parseInt).toArray();
        }

    public boolean isGreaterOrEqualThan(Version aOther)
        {
        return Arrays.compare(mParts, aOther.mParts) >= 0;
        }

    public String toString()
        {
        return mText;
        }
    }
