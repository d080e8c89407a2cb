/*
 * Shared string constants: the charset name HttpClientUtil uses for request and response bodies, a
 * comma separator and an asterisk.
 */
package cn.com.talrevex.kjy.base.api.constant;

public class DefaultConstant {
    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private DefaultConstant() {

    }

    /**
     * UTF-8常量
     */
    public static final String UTF_8 = "utf-8";

    /**
     * 默认分隔符,
     */
    public static final String DEFAULT_SEPARATION = ",";

    /**
     * 通用常量 *
     */
    public static final String ASTERISK = "*";

}
