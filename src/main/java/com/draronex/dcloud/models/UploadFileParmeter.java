package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Parameters of the ECU file upload.
 */
public class UploadFileParmeter implements Serializable {

    /**
     * The page's request to upload a local backup file.
     */
    public static class ReqUploadFileParmeter implements Serializable {

        public String path;

        public String openid;

        public String if_private;
    }

    /**
     * Registers an uploaded file in the ECU data store.
     */
    public static class PostUploadFileParmeter implements Serializable {

        public String md5;

        public String openid;

        public String sno;

        /**
         * Key the file was uploaded under.
         */
        public String url;

        public String src_file_name;

        public String source;

        public String if_private;

        public String toHttpGetParameter() {
            return FormEncoder.encode("md5", md5, "openid", openid, "sno", sno, "url", url,
                    "src_file_name", src_file_name, "source", source, "if_private", if_private);
        }
    }

    public static class CustomUploadFileParmeter implements Serializable {

        public String savePath;
    }
}
