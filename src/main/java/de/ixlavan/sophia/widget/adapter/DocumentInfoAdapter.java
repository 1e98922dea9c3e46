/*
 * Lists content entries as compact classic rows with a decoration icon, sorted by identifier id
 * when the adapter is built. The superclass builds each row from the template and the name and
 * detail hooks. getView then shows or hides the icon per entry, and both hooks branch on whether
 * an entry is a DocumentInfo and whether it is obsolete.
 */
package de.ixlavan.sophia.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.widget.ListItem;
import de.ixlavan.sophia.widget.ListItemSize;
import de.ixlavan.sophia.widget.ListItemStyle;

import java.util.Collections;
import java.util.List;

public class DocumentInfoAdapter extends StyledListAdapter<ContentInfo> {

    public DocumentInfoAdapter(Context context, List<ContentInfo> elements) {
        super(context, elements);

        ListItemTemplate template = new ListItemTemplate();
        template.size = ListItemSize.MINI;
        template.style = ListItemStyle.CLASSIC;
        template.enableDecoration = true;
        this.setListItemTemplate(template);

        // Sorts the element list in place, so every later position refers to the sorted order; ids
        // compare as strings, so "10" sorts before "9".
        Collections.sort(this.elements, (lh, rh) -> lh.identifier.id.compareTo(rh.identifier.id));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on the superclass row being a ListItem.
        ListItem item = (ListItem) super.getView(position, convertView, parent);
        ImageView decorator = item.getDecorator();

        if (decorator != null) {
            ContentInfo info = elements.get(position);

            // The decorator is only shown for supported (non-obsolete) documents
            boolean showDecorator = (info instanceof DocumentInfo) && !((DocumentInfo) info).isObsolete;
            // INVISIBLE keeps the icon's space, so rows stay aligned whether or not it shows.
            decorator.setVisibility(showDecorator ? View.VISIBLE : View.INVISIBLE);
        }

        return item;
    }

    @Override
    protected String getItemName(ContentInfo item) {
        String name;
        if (item instanceof DocumentInfo) {
            DocumentInfo doc = (DocumentInfo) item;
            name = doc.isObsolete() ? doc.getFileName() : doc.getDocumentName();
        } else {
            name = item.identifier.id;
        }
        return name;
    }

    @Override
    protected String getItemDetailText(ContentInfo item) {
        String detail;

        if (item instanceof DocumentInfo) {
            DocumentInfo doc = (DocumentInfo) item;
            detail = doc.isObsolete() ? "Unsupported document format" : doc.getFileName();
        } else {
            // For example, version 3 gives "HTML Content, Version 3".
            detail = String.format("HTML Content, Version %d", item.identifier.version);
        }
        return detail;
    }
}
