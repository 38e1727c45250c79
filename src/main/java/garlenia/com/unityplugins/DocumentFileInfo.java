/*
 * Holds a document's display name and MIME type as public fields.
 */
package garlenia.com.unityplugins;

class DocumentFileInfo
{
    public String displayName;
    public String mimeType;

    public DocumentFileInfo(String name, String mimeType)
    {
        this.displayName = name;
        this.mimeType = mimeType;
    }
}
