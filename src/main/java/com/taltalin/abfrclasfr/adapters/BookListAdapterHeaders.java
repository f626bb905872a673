/*
 * Shows books in a RecyclerView where a header row comes before the first book of each section,
 * and supplies those sections for fast scrolling. Headers are not kept in the book list. Instead,
 * mapIndex maps each section key to its header's adapter position, so the row count is books plus
 * sections, and a book's index is its adapter position minus the headers counted up to it.
 * Sections come from the first title character or from the cleaned author name, depending on
 * sorting. setSorting sorts and rebuilds the index and then notifies the view. recalculateFilters
 * picks favourites, search matches or all books and rebuilds the index; its caller must set the
 * favourites flag and the query first and notify the view itself.
 */
package com.taltalin.abfrclasfr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.taltalin.abfrclasfr.MyApplication;
import com.taltalin.abfrclasfr.R;
import com.taltalin.abfrclasfr.model.Book;
import com.taltalin.abfrclasfr.singleton.VolleySingleton;
import com.taltalin.abfrclasfr.util.AdapterWithHeadersHelper;
import com.taltalin.abfrclasfr.util.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public class BookListAdapterHeaders extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {


    /**
     * getItemViewType returns these, and onCreateViewHolder uses them to choose the row layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * These are the values of sorting. Any value other than 1 is handled as sorting by title.
     */
    private static final int SORT_BY_TITLE = 0;
    private static final int SORT_BY_AUTHOR = 1;


    /**
     * These are the rows shown. The field is either mDataset itself or a new list built by a
     * filter, so sorting one may also reorder the other.
     */
    private ArrayList<Book> mFilteredDataset;
    private ArrayList<Book> mDataset;

    private Boolean favorites;
    private String searchQuery;

    private int sorting;

    // To load images by using network URL's
    ImageLoader mImageLoader;

    ClickListener clickListener;

    /**
     * Maps each section key to the adapter position of its header. Insertion order is kept, so
     * keys follow list order and positions rise.
     */
    HashMap<String, Integer> mapIndex;

    /**
     * Holds the keys of mapIndex in the same order and is rebuilt with it, so index i here is
     * section i.
     */
    String[] sections;


    @Override
    public String[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {

        // The adapter position of the section's header, with the index clamped to the sections;
        // 0 when there are none.
        return sections.length == 0 ? 0 : mapIndex.get(sections[Math.min(Math.max(sectionIndex, 0), sections.length - 1)]);

    }

    @Override
    public int getSectionForPosition(int position) {

        // The number of headers counted up to the position, less one, is the section the position
        // falls in. It is clamped between 0 and the last section.
        return Math.min(Math.max(AdapterWithHeadersHelper.getNumberOfHeaders(mapIndex, position) - 1, 0), mapIndex.size() - 1);

    }


    /**
     * Walks the shown books in order and gives each new key a header at the book index plus the
     * headers already placed. Example: keys A, A, B for books 0 to 2 put A at 0 and B at 2 + 1 =
     * 3, so the rows read header A, book 0, book 1, header B, book 2. A key that comes back later
     * gets no second header, so the list must already be sorted by the same key.
     */
    private void refreshSectionsIndex(){
        // populate sections binded with items positions


        mapIndex = new LinkedHashMap<>();
        int totalSections = 0;

        for (int x = 0; x < this.mFilteredDataset.size(); x++) {


            String item;

            // sort by author
            if(sorting == SORT_BY_AUTHOR) {

                String firstname = mFilteredDataset.get(x).getFirst_name();
                String lastname = mFilteredDataset.get(x).getLast_name();

                // clean symbols unless the app code is "esclases"
                if (!MyApplication.getAppContext().getString(R.string.urlCode).equals("esclases")) {
                    // cleaning symbols
                    firstname = firstname.replaceAll("[^A-Za-z0-9]+", "");
                    lastname = lastname.replaceAll("[^A-Za-z0-9]+", "");

                }
                // In author mode the key is the whole cleaned name: the first name, " #", then the
                // last name, or just the last name when the first name is empty. Each distinct
                // author therefore gets a header, and the "#" is removed again when the header is
                // shown.
                item = firstname.length() > 0 ? firstname+ " #" + lastname : lastname;

            }
            else {
                // sort by title

                item = AdapterWithHeadersHelper.cleanStringForSorting(mFilteredDataset.get(x).getTitle());

                // Every run of characters outside ASCII letters and digits is removed before the
                // first character is taken, so punctuation and spaces never become a section key.
                item = item.replaceAll("[^A-Za-z0-9]+", "");
                // Keeps only the first cleaned character; titles with no letter or digit left sort
                // first and share one "*" section.
                item = item.length() > 0 ? item.substring(0, 1) : "*";
            }


            String ch;
            // prepare section
            if (Functions.isNumeric(item)) {
                // Keys that isNumeric accepts share one "0-9" section. Other keys are upper-cased
                // with English rules, so "a" and "A" land under the same header.
                ch = "0-9";
            } else {
                ch = item.toUpperCase(Locale.ENGLISH);
            }

            // put section on map

            if (!mapIndex.containsKey(ch)) {
                    mapIndex.put(ch, x + totalSections );

                totalSections++;
            }
        }

        Set<String> sectionLetters = mapIndex.keySet();

        // create a list from the set
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

        sections = new String[sectionList.size()];

        sectionList.toArray(sections);

    }

    /**
     * The given list is used as is, not copied. setSorting sorts it and builds the index right
     * away, so the adapter can be shown before any filter is applied.
     */
    public BookListAdapterHeaders(Context context, ArrayList<Book> dataset, int sorting) {
        mDataset = dataset;
        mFilteredDataset = mDataset;

        this.mImageLoader = VolleySingleton.getInstance().getImageLoader();

        setSorting(sorting);

    }

    @Override
    public RecyclerView.ViewHolder  onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        if (viewType == TYPE_HEADER) {

            v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.row_header, parent, false);

            return new VHHeader(v);

        }

        v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.row_book, parent, false);

        return new VHItem(v);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

        if (holder instanceof VHHeader)
        {
            VHHeader VHheader = (VHHeader)holder;

            // getSectionsPosition turns the header's adapter position into its index in sections.
            String header = sections[AdapterWithHeadersHelper.getSectionsPosition(mapIndex, pos)].replace("#","");
            VHheader.txtTitle.setText(header);


        }
        else
        {
            VHItem VHitem = (VHItem)holder;

            // Subtracting the headers counted up to this row gives the book's index. With headers
            // at 0 and 3, row 4 gives 4 - 2 = 2.
            int elementPosition = pos - AdapterWithHeadersHelper.getNumberOfHeaders(mapIndex, pos);

            Book book = mFilteredDataset.get(elementPosition);

            VHitem.tvTitle.setText(book.getTitle());

            String author = book.getFirst_name() + " " + book.getLast_name();

            if (!book.getCopyright_year().equals("0") && !book.getCopyright_year().equals("")) {
                author += " (" + book.getCopyright_year() + ")";
            }

            VHitem.tvAuthor.setText(author);

            // The thumbnail loads asynchronously through the shared Volley image loader.
            VHitem.ivThumbnail.setImageUrl(book.getUrl_thumbnail(), mImageLoader);

            if (book.isFavorite()) {
                VHitem.ivFav.setImageResource(R.drawable.ic_star);
            }
            else {
                VHitem.ivFav.setImageResource(R.drawable.ic_star_outline);
            }

        }

    }

    @Override
    public int getItemCount() {
        // Each section adds one header row to the book rows.
        return mFilteredDataset.size() + mapIndex.size();
    }


    @Override
    public int getItemViewType(int position) {
        if(isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position)
    {
        // containsValue scans every section on each call, so the cost grows with the number of
        // sections.
        return mapIndex.containsValue(position);
    }


    public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView tvTitle;
        public TextView tvAuthor;
        public NetworkImageView ivThumbnail;
        public ImageView ivFav;

        public VHItem(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.item_line_1);
            tvAuthor = (TextView) itemView.findViewById(R.id.item_line_2);
            ivThumbnail = (NetworkImageView) itemView.findViewById(R.id.item_thumb);
            ivFav = (ImageView) itemView.findViewById(R.id.item_fav);
            ivFav.setOnClickListener(this);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // This uses the same header subtraction as binding. The bounds check below drops any
            // index outside the shown list, such as when the row is no longer bound.
            int position = getAdapterPosition() - AdapterWithHeadersHelper.getNumberOfHeaders(mapIndex, getAdapterPosition());


            if (clickListener != null && mFilteredDataset != null && position < mFilteredDataset.size() && position >= 0) {
                // Both the book id and the id of the tapped view are passed, so the listener can
                // tell a tap on the star from a tap on the row.
                clickListener.onItemClicked(mFilteredDataset.get(position).getId_librivox(), v.getId());
            }
        }
    }


    class VHHeader extends RecyclerView.ViewHolder
    {
        TextView txtTitle;
        public VHHeader(View itemView) {
            super(itemView);
            this.txtTitle = (TextView) itemView.findViewById(R.id.tv_header);
        }
    }


    public interface ClickListener {
        void onItemClicked(int bookId, int view);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public Boolean getFavorites() {
        return favorites;
    }


    public void setFavorites(Boolean favorites) {

        this.favorites = favorites;

    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

     /**
      * Favourites take precedence over the search query. The query is matched case-insensitively
      * as a substring of the title, the last name or the first name.
      */
     public void recalculateFilters() {
         // show favorite books only
         if (favorites) {

             mFilteredDataset = new ArrayList<>();

             for (Book b : mDataset) {
                 if (b.isFavorite()) {
                     mFilteredDataset.add(b);
                 }
             }

         }
         else if (searchQuery.length()>0) {

             // show books by query
             mFilteredDataset = new ArrayList<>();

             for (Book b : mDataset) {
                 if (b.getTitle().toLowerCase().contains(searchQuery.toLowerCase()) ||
                         b.getLast_name().toLowerCase().contains(searchQuery.toLowerCase()) ||
                         b.getFirst_name().toLowerCase().contains(searchQuery.toLowerCase()))
                             mFilteredDataset.add(b);
             }

         }
         else {
             // show all books
             mFilteredDataset = mDataset;
         }

         // Filtering keeps the order of mDataset, so the filtered list is still sorted and the
         // sections can be rebuilt without sorting again.
         refreshSectionsIndex();
    }

    public int getSorting() {
        return sorting;
    }

    public void setSorting(int sorting) {

        this.sorting = sorting;

        if(sorting == SORT_BY_AUTHOR) {
            // Sorting happens before indexing, because sections are taken in list order and a key
            // seen again later is not given a new header. The full list is sorted too, as a filter
            // may be showing a copy of it.
            AdapterWithHeadersHelper.sortByAuthor(mDataset);
            AdapterWithHeadersHelper.sortByAuthor(mFilteredDataset);
        }
        else {
            AdapterWithHeadersHelper.sortByTitle(mDataset);
            AdapterWithHeadersHelper.sortByTitle(mFilteredDataset);
        }



        refreshSectionsIndex();

        // setSorting notifies the view itself, while recalculateFilters leaves that to its caller.
        notifyDataSetChanged();

    }

}
