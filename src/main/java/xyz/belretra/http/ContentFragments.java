package xyz.belretra.http;

import java.util.ArrayList;

/**
 * The fragments of a content, in order.
 */
public class ContentFragments extends ArrayList<ContentFragment> {
}
