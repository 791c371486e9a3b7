package com.lorbenor.master.models;

import com.lorbenor.master.backend.Finals;

import java.util.ArrayList;
import java.util.List;

/**
 * The clone description read from assets/clone.json by AppInfo.loadJsonClone. Gson fills the
 * fields by name; enum values are written with their names, e.g. "PROGRESSIVE".
 */
public class CloneInfo {

    private AppStyle style;
    private SideNavigationModel sideNavigation;
    /**
     * Language codes with a dictionary in assets/dictionaries, in the order the settings list
     * them. defaultLanguage is used when the device language has no dictionary.
     */
    private ArrayList<String> languages;
    private String defaultLanguage;

    public AppStyle getStyle() {
        return style;
    }

    public SideNavigationModel getSideNavigation() {
        return sideNavigation;
    }

    public ArrayList<String> getLanguages() {
        return languages;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Colours are "#RRGGBB" or "#AARRGGBB" strings. A null colour lets each screen use its own
     * default.
     */
    public static class AppStyle {
        private Finals.ScanButtonBehavior buttonArBehavior;
        private String navigationBarColor;
        private String navigationBarTextColor;
        private String secondNavigationBarColor;
        private String fontFamilyRegular;

        public Finals.ScanButtonBehavior getButtonArBehavior() {
            return buttonArBehavior;
        }

        public String getNavigationBarColor() {
            return navigationBarColor;
        }

        public String getNavigationBarTextColor() {
            return navigationBarTextColor;
        }

        public String getSecondNavigationBarColor() {
            return secondNavigationBarColor;
        }

        public String getFontFamilyRegular() {
            return fontFamilyRegular;
        }
    }

    /**
     * The side drawer: three sections of elements (any of them may be missing) and their style.
     */
    public static class SideNavigationModel {
        private SideStyle style;
        private List<Element> header;
        private List<Element> scrollableItems;
        private List<Element> footer;

        public SideStyle getStyle() {
            return style;
        }

        public List<Element> getHeader() {
            return header;
        }

        public List<Element> getScrollableItems() {
            return scrollableItems;
        }

        public List<Element> getFooter() {
            return footer;
        }

        /**
         * drawerBackground is a colour ("#"-prefixed) or a drawable file name such as
         * "menu_bg.png". textColor colours the item texts, black when missing.
         */
        public static class SideStyle {
            private String drawerBackground;
            private String textColor;

            public String getDrawerBackground() {
                return drawerBackground;
            }

            public String getTextColor() {
                return textColor;
            }
        }
    }
}
