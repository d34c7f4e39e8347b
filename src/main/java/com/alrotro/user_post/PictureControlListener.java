package com.alrotro.user_post;

/**
 * @interface PictureControlListener
 * @brief called when PictureControl becomes empty or not empty
 */
public interface PictureControlListener {
        /**
         * called while PictureControl state changed(empty or not)
         * @param isEmpty PictureControl empty or not
         */
        public void stateChange(boolean isEmpty);
}
