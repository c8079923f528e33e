/*
 * Gson model for one page of a search-result JSON: a page token, paging counts and a list of
 * items. Each item holds a video id and a snippet with a title and a medium thumbnail URL. Every
 * field has @Expose and a @SerializedName matching its JSON key, so parsing works whether or not
 * Gson is set to require @Expose. Only getters are given, so values come solely from
 * deserialisation.
 */
package com.zalderio.mahindra.xuv500.youtube;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResponse {

    /**
     * Null when the JSON carries no nextPageToken key.
     */
    @SerializedName("nextPageToken")
    @Expose
    private String nextPageToken;
    @SerializedName("pageInfo")
    @Expose
    private PageInfo pageInfo;
    
    /**
     * Stays null, not an empty list, when the JSON has no items key, so callers check for null
     * before iterating.
     */
    @SerializedName("items")
    @Expose
    private List<SearchItem> items = null;

    public String getNextPageToken() {
        return nextPageToken;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }
    
    public List<SearchItem> getItems() {
        return items;
    }
    
    public class PageInfo {

        @SerializedName("totalResults")
        @Expose
        private Integer totalResults;
        /**
         * totalResults and resultsPerPage are boxed Integers, so an absent key gives null rather
         * than 0.
         */
        @SerializedName("resultsPerPage")
        @Expose
        private Integer resultsPerPage;

        public Integer getTotalResults() {
            return totalResults;
        }

        public Integer getResultsPerPage() {
            return resultsPerPage;
        }

    }
    
    public static class SearchItem {
        @SerializedName("id")
        @Expose
        private VideoId id;
        @SerializedName("snippet")
        @Expose
        private Snippet snippet;
        
        public VideoId getId() {
            return id;
        }
        
        public Snippet getSnippet() {
            return snippet;
        }
        
        /**
         * Only videoId is mapped; Gson ignores any other keys in the id object.
         */
        public static class VideoId {
            @SerializedName("videoId")
            @Expose
            public String videoId;

            public String getVideoId() {
                return videoId;
            }
        }
        
        public static class Snippet {
            @SerializedName("title")
            @Expose
            private String title;
            
            @SerializedName("thumbnails")
            @Expose
            private Thumbnails thumbnails;
            
            public String getTitle() {
                return title;
            }
            
            public Thumbnails getThumbnails() {
                return thumbnails;
            }
            
            public class Thumbnails {
                /**
                 * Only the medium size is mapped; other thumbnail sizes in the JSON are skipped.
                 */
                @SerializedName("medium")
                @Expose
                private Thumbnail medium;
                
                public Thumbnail getMedium() {
                    return medium;
                }
                
                public class Thumbnail {
                    
                    @SerializedName("url")
                    @Expose
                    private String url;
                    
                    public String getUrl() {
                        return url;
                    }
                    
                }
            }
            
        }
        
    }
}
