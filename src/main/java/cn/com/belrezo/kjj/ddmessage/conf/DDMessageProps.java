/*
 * Holds the live.warn settings, which are robot URLs for the test group, the warning group and OA,
 * bound through Binder by the registry post-processor.
 */
package cn.com.belrezo.kjj.ddmessage.conf;

import cn.com.talrevex.kjy.base.api.utils.HttpClientUtil;

import javax.annotation.Resource;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = DDMessageProps.PREFIX)
@Data
public class DDMessageProps {
    @Resource
    private HttpClientUtil httpClientUtil;

    /**
     * The Binder call in the post-processor reads this prefix, so both bindings use the same keys.
     */
    public static final String PREFIX = "live.warn";

    /**
     * ces 测试群
     */
    private String ces;


    /**
     * 预警群
     */
    private String group;

    /**
     * 钉钉oa
     */
    private String oa;

}
