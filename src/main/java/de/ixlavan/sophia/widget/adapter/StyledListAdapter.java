package de.ixlavan.sophia.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.ixlavan.sophia.widget.ListItem;
import de.ixlavan.sophia.widget.ListItemSize;
import de.ixlavan.sophia.widget.ListItemStyle;
import de.ixlavan.sophia.widget.StyledIconView;

import java.util.List;

/**
 * Shows its elements as {@link ListItem} rows, styled by a {@link ListItemTemplate}.
 */
public abstract class StyledListAdapter<T> extends BaseAdapter
{
    /**
     * How the rows look.
     */
    public static class ListItemTemplate
    {
        public ListItemSize size = ListItemSize.NORMAL;
        public ListItemStyle style = ListItemStyle.CLASSIC;
        /** Adds a decorator image to each row. */
        public boolean enableDecoration;
    }

    /** The elements shown, in row order; subclasses may sort or change it. */
    protected final List<T> elements;
    protected final Context context;
    private ListItemTemplate template = new ListItemTemplate();


    public StyledListAdapter(Context context, List<T> elements)
    {
        this.context = context;
        this.elements = elements;
    }


    /**
     * Sets the template of the rows; rows built before keep their look.
     */
    public void setListItemTemplate(ListItemTemplate template)
    {
        this.template = template;
    }


    public ListItemTemplate getListItemTemplate()
    {
        return template;
    }


    @Override
    public int getCount()
    {
        return elements.size();
    }


    @Override
    public T getItem(int position)
    {
        return elements.get(position);
    }


    @Override
    public long getItemId(int position)
    {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ListItem item = convertView instanceof ListItem
            ? (ListItem) convertView : new ListItem(context, template);
        final T element = elements.get(position);
        item.setTexts(getItemName(element), getItemDetailText(element));
        setItemIcon(item.getIconView(), element);
        return item;
    }


    protected abstract String getItemName(T item);


    protected abstract String getItemDetailText(T item);


    /**
     * Sets the row's icon; rows have none by default.
     */
    protected void setItemIcon(StyledIconView view, T item)
    { }

} // end: class StyledListAdapter
