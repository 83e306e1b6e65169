/*
 * A single method, with no arguments and no result.
 */
package com.torneren.V3.social;

/**
 * A list of posts its host can ask to load again from the first page.
 */
public interface SocialListListener {
    void refresh();
}
