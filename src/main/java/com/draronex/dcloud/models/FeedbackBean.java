/*
 * Bean of the feedback form the page sends: question type, content, contact number and path, plus
 * a list of pictures. Each picture carries its local path and, once uploaded, its remote path and
 * status. All state sits in private fields behind plain getters and setters.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

/**
 * Feedback form as the page sends it, with the pictures to upload.
 */
public class FeedbackBean implements Serializable {

    private String questionType;
    private String feedbackContent;
    private String contactNum;
    private String path;
    /**
     * This is null until set. getFileList hands back this same list rather than a copy, so changes
     * made through it change this bean.
     */
    private List<FileList> fileList;

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public String getFeedbackContent() {
        return feedbackContent;
    }

    public void setFeedbackContent(String feedbackContent) {
        this.feedbackContent = feedbackContent;
    }

    public String getContactNum() {
        return contactNum;
    }

    public void setContactNum(String contactNum) {
        this.contactNum = contactNum;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<FileList> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileList> fileList) {
        this.fileList = fileList;
    }

    /**
     * One picture: its local path, and once uploaded its remote path and status.
     */
    public static class FileList implements Serializable {
        private String id;
        private String path;
        /**
         * This starts as null and is filled in through setOssPath once the picture is uploaded.
         */
        private String ossPath;
        /**
         * This defaults to false until setStatus is called, so a new entry reads as not uploaded.
         */
        private boolean status;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getOssPath() {
            return ossPath;
        }

        public void setOssPath(String ossPath) {
            this.ossPath = ossPath;
        }

        public boolean isStatus() {
            return status;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }
    }
}
