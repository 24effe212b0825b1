/*
 * Gson model of one ad: the fields are filled by name from JSON, and @SerializedName maps the
 * snake_case keys. Nested classes hold the images, footer and close rule, and MAdVideo holds the
 * video URLs.
 */
package com.caldaza.ads.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An ad from get_ads: its type (POPUP or VIDEO), images, video, footer and close rule.
 */
public class MAdNew {
    /**
     * Compared against values such as POPUP or VIDEO by the code that shows the ad.
     */
    private String type;
    private List<Image> image;
    private MAdVideo video;
    private Footer footer;
    private Close close;

    public String getType() {
        return type;
    }

    public List<Image> getImage() {
        return image;
    }

    public MAdVideo getVideo() {
        return video;
    }

    public Footer getFooter() {
        return footer;
    }

    public Close getClose() {
        return close;
    }

    /**
     * One banner: its source URL, the link it opens, and bytes filled in after download through
     * setBannerData.
     */
    public static class Image {
        @SerializedName("img_source")
        private String imgSource;
        private String link;
        // downloaded bytes, never read from JSON
        private transient byte[] bannerData;

        public String getImgSource() {
            return imgSource;
        }

        public String getLink() {
            return link;
        }

        public byte[] getBannerData() {
            return bannerData;
        }

        public void setBannerData(byte[] bannerData) {
            this.bannerData = bannerData;
        }
    }

    public static class Footer {
        /**
         * An int, not a boolean; the JSON gives it as a number.
         */
        private int enable;
        /**
         * Boxed, so it stays null when the JSON has no stars, unlike enable, which defaults to 0.
         */
        private Float stars;
        private String logo;
        private String title;
        @SerializedName("install_link")
        private String installLink;

        public int getEnable() {
            return enable;
        }

        public Float getStars() {
            return stars;
        }

        public String getLogo() {
            return logo;
        }

        public String getTitle() {
            return title;
        }

        public String getInstallLink() {
            return installLink;
        }
    }

    public static class Close {
        // IMMEDIATE, COUNTDOWN or VIDEO_TIME_UP
        private String type;
        @SerializedName("number_second")
        private int numberSecond;

        public String getType() {
            return type;
        }

        public int getNumberSecond() {
            return numberSecond;
        }
    }
}
