package com.bravara.iot.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchingKit {
    private static final Logger log = LoggerFactory.getLogger(MatchingKit.class);

    /**
     * source is the filter and target is the topic. For example, "a/+/c" matches "a/b/c",
     * "a/#" matches "a/b/c" and also "a", and "#" matches every topic.
     */
    public static boolean ofTopic(String source, String target) {
        log.debug(">>> try matching source: {}, target: {}", source, target);

        boolean result = false;
        String[] sources = source.split("/");
        String[] targets = target.split("/");

        // The filter may be one level longer than the topic, so a trailing "#" can match its
        // parent level.
        if (sources.length <= targets.length + 1) {
            // Rebuild the filter from the target's levels, keeping wildcards; it matches if it equals the source
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sources.length; i++) {
                if (sources[i].equals("+")) {
                    sb.append(sources[i]).append("/");
                } else if (sources[i].equals("#")) {
                    sb.append(sources[i]).append("/");
                    break;
                } else {
                    sb.append((i < targets.length) ? targets[i] : sources[i]).append("/");
                }
            }
            String str = sb.toString();
            if (str.endsWith("/")) {
                str = str.substring(0, str.lastIndexOf("/"));
            }
            if (str.equals(source)) {
                // A filter with no trailing "#" must have exactly as many levels as the topic.
                if (str.equals("#") || str.endsWith("/#") || (sources.length == targets.length)) {
                    result = true;
                }
            }
            log.debug(">>> matched source: {}, target: {}, result: {}", source, target, result);
        }
        return result;
    }
}
