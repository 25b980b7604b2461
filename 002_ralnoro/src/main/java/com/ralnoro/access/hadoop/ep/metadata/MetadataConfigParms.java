package com.ralnoro.access.hadoop.ep.metadata;

/**
 * HDMD settings a Hive table may carry among its properties, under the name of their HDMD XML
 * element.
 */
public enum MetadataConfigParms {
  INPUT_META_ENCODING("encoding");

  private final String xmlTag;

  MetadataConfigParms(String xmlTag) {
    this.xmlTag = xmlTag;
  }

  public String getXmlTag() {
    return xmlTag;
  }
}
