/*
 * Maps each response format to one builder instance, made once per constant and shared by every
 * request using that format.
 */
package org.quarorio.ehcachedx.monitor.rest;

public enum ResponseType {

    TXT {
        private final ResponseBuilder builder = new TextResponseBuilder();
        @Override
        public ResponseBuilder getResponseBuilder() {
            return builder;
        }
    },
    XML {
        private final ResponseBuilder builder = new XmlResponseBuilder();
        @Override
        public ResponseBuilder getResponseBuilder() {
            return builder;
        }
    };

    public abstract ResponseBuilder getResponseBuilder();

}
