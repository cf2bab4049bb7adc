/*
 * Produces a four-digit numeric code from SecureRandom.
 */
package com.sylavik.metotv.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class VerificationUtil {

    /**
     * 随机验证码的位数
     */
    private static final int RANDOM_NUMBER = 4;

    /**
     * 获取随机验证码
     *
     * @return 随机验证码
     */
    public static String getRandomCode() {

        // 随机数对象
        Random random = new SecureRandom();
        // A list rather than a set, so digits may repeat; the loop always runs exactly
        // RANDOM_NUMBER times.
        List<Integer> set = new ArrayList<>();
        //向集合里添加随机数，直到集合长度等于指定的随机数位数即跳出循环
        while (set.size() < RANDOM_NUMBER) {
            //生成的数在0~9之间
            int randomCode = random.nextInt(10);
            //向集合中添加数
            set.add(randomCode);
        }
        //拼接集合内容
        StringBuffer code = new StringBuffer();
        // Digits are appended as text, so leading zeros survive; for example, draws 0, 4, 7, 2
        // give "0472".
        for (int integer : set) {
            code.append(integer + "");
        }
        return code.toString();
    }

}
