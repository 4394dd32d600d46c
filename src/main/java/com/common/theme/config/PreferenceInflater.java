/*
 * Builds a tree of theme config nodes from an XML resource. inflate walks the start tags and turns
 * each tag name into a node through createPreference. It links each node to the group one level
 * up, tracked in a list indexed by tag depth, and returns the root node. newPreference is a
 * separate reflective path that loads a class from this package and keeps its constructor in a map
 * shared by all instances.
 */
package com.common.theme.config;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceInflater {
    private static final String TAG = "PreferenceInflater";

    private static final String PACKAGE_NAME = PreferenceInflater.class.getPackage().getName();

    private static final Class<?>[] CTOR_SIGNATURE = new Class[]{Context.class, AttributeSet.class};
    private static final HashMap<String, Constructor<?>> sConstructorMap = new HashMap<String, Constructor<?>>();
    private Context mContext;

    public PreferenceInflater(Context mContext) {
        super();
        this.mContext = mContext;
    }

    /**
     * Matching is by substring, so the longer names must be tested before ViewPreference, which
     * they contain; otherwise an ImageViewPreference tag would become a plain ViewPreference. A
     * prefixed name still matches.
     */
    private MessagePreference createPreference(String name, AttributeSet attrs) {
        if (name.contains("ImageViewPreference")) {
            return new ImageViewPreference(mContext, attrs);
        }
        if (name.contains("MenuItemPreference")) {
            return new MenuItemPreference(mContext, attrs);
        }
        if (name.contains("TextViewPreference")) {
            return new TextViewPreference(mContext, attrs);
        }
        if (name.contains("ViewPreference")) {
            return new ViewPreference(mContext, attrs);
        }
        if (name.contains("PreferenceGroup")) {
            return new PreferenceGroup(mContext, attrs);
        }
        throw new InflateException("Error inflating class, not support:" + name);
    }

    private MessagePreference newPreference(String name, Object[] initargs) {
        String fullName = PACKAGE_NAME + '.' + name;
        // Keyed by full class name, so each class goes through the class loader only on its first
        // request. The class must have a public constructor taking a Context and an AttributeSet.
        Constructor<?> c = sConstructorMap.get(fullName);
        try {
            if (c == null) {
                // Class not found in the cache, see if it's real, and
                // try to add it
                Class<?> clazz = mContext.getClassLoader().loadClass(fullName);
                c = clazz.getConstructor(CTOR_SIGNATURE);
                sConstructorMap.put(fullName, c);
            }
            return (MessagePreference) c.newInstance(initargs);
        } catch (NoSuchMethodException e) {
            InflateException ie = new InflateException(
                    "Error inflating class " + fullName);
            ie.initCause(e);
            throw ie;
        } catch (ClassNotFoundException e) {
            InflateException ie = new InflateException("No such class: "
                    + fullName);
            ie.initCause(e);
            throw ie;
        } catch (Exception e) {
            throw new InflateException("While create instance of" + fullName, e);
        }
    }

    public MessagePreference inflate(int resId) {
        return inflate(mContext.getResources().getXml(resId));
    }

    private MessagePreference inflate(XmlPullParser parser) {
        // The attribute set reads from the parser's current position, so this one object serves
        // every tag: each createPreference call sees the attributes of the tag just reached.
        AttributeSet attrs = Xml.asAttributeSet(parser);
        List<MessagePreference> list = new ArrayList<MessagePreference>();
        try {
            int type;
            for (type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser
                    .next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                MessagePreference result = createPreference(name, attrs);
                // list.get(d - 1) holds the latest node at depth d. For example, take a root group
                // G holding a ViewPreference V and a nested group G2 that holds a
                // TextViewPreference T. G gives [G]. V gives [G, V] and joins G. G2 replaces V as
                // [G, G2] and joins G. T gives [G, G2, T] and joins G2. The node one level up must
                // be a PreferenceGroup, or the cast fails.
                int depth = parser.getDepth();

                if (depth > list.size()) {
                    list.add(result);
                } else {
                    list.set(depth - 1, result);
                }
                if (depth > 1) {
                    PreferenceGroup preferenceGroup = (PreferenceGroup) list.get(depth - 2);
                    preferenceGroup.addChild(result);
                }
            }
            if (list.size() == 0) {
                throw new InflateException("No root element found");
            }
            return list.get(0);

        } catch (XmlPullParserException e) {
            InflateException ex = new InflateException(e);
            throw ex;
        } catch (IOException e) {
            InflateException ex = new InflateException(parser.getPositionDescription(), e);
            throw ex;
        }
    }

}
