package com.sylavik.metotv.util;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * The loop terminates only because RANDOM_NUMBER is at most 10; a set of 0 to 9 can never grow
 * beyond ten.
 */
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
        // 用集合判断是否重复
        Set<Integer> set = new HashSet<>();
        //向集合里添加随机数，直到集合长度等于指定的随机数位数即跳出循环
        while (set.size() < RANDOM_NUMBER) {
            //生成的数在0~9之间
            int randomCode = random.nextInt(10);
            //向集合中添加数
            set.add(randomCode);
        }
        //拼接集合内容
        StringBuffer code = new StringBuffer();
        // The digits never repeat. They follow HashSet iteration order, not the order they were
        // drawn.
        for (int integer : set) {
            code.append(integer + "");
        }
        return code.toString();
    }

}
