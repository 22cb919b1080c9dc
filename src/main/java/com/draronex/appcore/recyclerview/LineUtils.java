/*
 * Rounds chart bounds to powers of ten and splits a range into 3, 5 or 7 equal integer steps;
 * getMaxValue and getMinValue supply the rounded bounds.
 */
package com.draronex.appcore.recyclerview;

public final class LineUtils {
    /**
     * 计算每份的平均值
     */
    public static int getAverageReal(float maxValue,float minValue){
        // A positive minimum counts as zero in the span. If the step count does not divide the
        // span, both bounds are rounded and the calculation is tried again.
        int realValue = (int) (Math.abs(maxValue) + Math.abs(minValue > 0 ? 0 : minValue));
        //平均数
        int number = calculateNumberReal(maxValue,minValue);
        if(realValue % number != 0){
            return getAverageReal(LineUtils.getMaxValue(maxValue),LineUtils.getMinValue(minValue));
        }
        return realValue/number;
    }
    public static int calculateNumberReal(float maxValue,float minValue){
        //实际总数
        int realValue = (int) (Math.abs(maxValue) + Math.abs(minValue > 0 ? 0 : minValue));
        // The last divisor that fits wins: 40 gives 5, 42 gives 7 and 60 gives 5.
        int[] nums = {3,5,7};
        int averageNumber = 0;
        for(int i=0;i<nums.length;i++ ){
            int temp = realValue % nums[i];
            if(temp == 0){
                averageNumber = nums[i];
            }
        }
        if(averageNumber == 0){
            return calculateNumberReal(LineUtils.getMaxValue(maxValue),LineUtils.getMinValue(minValue));
        }
        return averageNumber;
    }

    /**
     * Ten to the power len-1: 3 gives 100, and len 1 or less gives 1.
     */
    public static int getInt(int len){
        StringBuilder sb = new StringBuilder();
        sb.append("1");
        for(int i=0;i<len-1;i++){
            sb.append("0");
        }
        return Integer.parseInt(sb.toString());
    }

    public static int getMaxValue(float maxValue){
        String vstring = String.valueOf(Math.abs((int)maxValue));
        int length = vstring.length();
        // Truncates to the leading power of ten and adds one step: 37 gives 40, 40 gives 50, and 5
        // gives 6.
        return (int )(maxValue / LineUtils.getInt(length))*LineUtils.getInt(length)+ LineUtils.getInt(length);
    }

    public static int getMinValue(float minValue){
        String vstring = String.valueOf(Math.abs((int)minValue));
        int length = vstring.length();
        if(minValue >= 0){
            return ((int )(minValue / LineUtils.getInt(length)))*LineUtils.getInt(length);
        }
        return (int )(minValue / LineUtils.getInt(length)-1)*LineUtils.getInt(length);
    }
}
