// Stand-in for Google Tag Manager's CustomTagProvider: Tag Manager creates the class by name
// and hands it a tag's fields.
package com.google.android.gms.tagmanager;

import java.util.Map;

public interface CustomTagProvider {
    void execute(Map<String, Object> map);
}
