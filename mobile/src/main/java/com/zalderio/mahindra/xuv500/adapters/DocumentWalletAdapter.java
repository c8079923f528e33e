/*
 * Lists stored documents in a RecyclerView, showing a title and a Picasso thumbnail for each, and
 * handles taps on a row or on its options icon. A row tap picks a viewer by MIME type: images go
 * to DocumentViewer, PDF and Office files to FileOpener. The options icon opens a popup whose Edit
 * entry hands the document to DocumentWallet.showRenameDialog and whose Delete entry asks for
 * confirmation, then removes the record from DocumentDatabase and from the list. The list is the
 * caller's own object, so deletions change it for the caller too.
 */
package com.zalderio.mahindra.xuv500.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.activities.DocumentDatabase;
import com.zalderio.mahindra.xuv500.activities.DocumentViewer;
import com.zalderio.mahindra.xuv500.activities.DocumentWallet;
import com.zalderio.mahindra.xuv500.activities.FileOpener;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.youtube.ApiConfig;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * RecyclerView adapter for stored documents. Each ApiConfig supplies the title (getFirstValue),
 * the file path (getSecondValue) and the database id (getFourthValue). The context must be a
 * DocumentWallet, because binding and click handling cast it to one.
 */
public class DocumentWalletAdapter extends RecyclerView.Adapter {

      /**
       * Cast to DocumentWallet for MIME lookup and renaming, and used as the context for Picasso,
       * dialogs and the popup.
       */
      Context context;
      LayoutInflater inflater;
      /**
       * Row order follows this list; bindDocument reads it by position and a delete removes from
       * it.
       */
      List<ApiConfig> documents;
      /**
       * Written on each row tap; bindDocument declares its own local of the same name, so binding
       * never touches this field.
       */
      private String mimeType;
      /**
       * Opened once per adapter and used here only for deleting records.
       */
      DocumentDatabase database;
      private boolean enabled=false;


      public DocumentWalletAdapter(Context context, List<ApiConfig> documents) {
            this.context = context;
            database = new DocumentDatabase(this.context);
            this.documents = documents;
            inflater = LayoutInflater.from(context);

      }
      @Override
      public int getItemCount() {
            // The row count is the list's current size, which drops by one after each delete.
            return documents.size();
      }

      public void bindDocument(DocumentViewHolder holder, int position) {
            // Uri.parse followed by toString gives back the stored string, so the File is built
            // from the stored path unchanged.
            Uri uri = Uri.parse(this.documents.get(position).getSecondValue());
           String path = uri.toString();
           final File file = new File(path);
            // The lookup must return a non-null type, because each branch below calls equals on
            // it.
            String mimeType = ((DocumentWallet) context).getMimeType(file.toString());
            // JPEG, PNG, PDF and Word MIME types get their own thumbnail placeholder. Any other
            // type gets the title and the generic placeholder.
            if((mimeType.equals("image/jpeg")) || (mimeType.equals("image/png"))){

                        holder.title.setText(documents.get(position).getFirstValue());

                  // Picasso shows the placeholder until it has loaded the file into the thumbnail;
                  // only the placeholder drawable differs between the branches.
                  Picasso.with(context)
                          .load(file)
                          .placeholder(R.drawable.place_holder)
                           .into(holder.thumbnail);
            }
            else if(mimeType.equals("application/pdf")){
                  holder.title.setText(documents.get(position).getFirstValue());

                  Picasso.with(context)
                          .load(file)
                          .placeholder(R.drawable.ic_pdfi)
                         .into(holder.thumbnail);

            }
            else if((mimeType.equals("application/msword")) ||(mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))) {
                  holder.title.setText(documents.get(position).getFirstValue());

                  Picasso.with(context)
                          .load(file)
                          .placeholder(R.drawable.ic_wordi)
                        .into(holder.thumbnail);


            }
            else {
                  holder.title.setText(documents.get(position).getFirstValue());

                  Picasso.with(context)
                          .load(file)
                          .placeholder(R.drawable.place_holder)
                          .into(holder.thumbnail);
            }




      }


      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);

      }
      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder always builds holders through createHolder, so every holder is a
            // DocumentViewHolder.
            bindDocument((DocumentViewHolder) holder, position);

      }

      public DocumentViewHolder createHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row itself; passing parent still
            // gives the row its layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_wallet_adapter, parent, false);
            return new DocumentViewHolder(view);
      }

      /**
       * An inner class, so each holder reads the adapter's documents, context and database
       * directly.
       */
      public class DocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


            ImageView thumbnail;
            TextView title;
            ImageView optionsButton;
            LinearLayout itemLayout;


            public DocumentViewHolder(View view) {
                  super(view);
                  thumbnail = (ImageView) view.findViewById(R.id.documentwallet_adapter_imagevwthumbnail);
                  title = (TextView) view.findViewById(R.id.documentwallet_Adapter_txtvw);
                  optionsButton = (ImageView) view.findViewById(R.id.documentwallet_adapter_imagevwoptions);
                  itemLayout = (LinearLayout) view.findViewById(R.id.documentwalletadapterlinearlayout);

                  // Both listeners go to onClick, which tells the two views apart by id.
                  itemLayout.setOnClickListener(this);
                  optionsButton.setOnClickListener(this);

            }


            @Override
            public void onClick(View v) {
                  switch (v.getId()) {

                        case R.id.documentwallet_adapter_imagevwoptions:

                              showOptionsMenu(v);

                              break;
                        case R.id.documentwalletadapterlinearlayout:
                              int pos=getAdapterPosition();
                              // A row being removed or not yet laid out has no adapter position,
                              // so the tap is ignored rather than indexing the list with -1.
                              if (pos == RecyclerView.NO_POSITION)
                                    break;
                              String uri=documents.get(pos).getSecondValue();
                             // The type is taken from the stored path string, the same value
                             // bindDocument used to build its File.
                             mimeType= ((DocumentWallet) context).getMimeType(uri);
                              // Images open in DocumentViewer with the path under the "ImageUri"
                              // extra. PDF, Word and Excel go to FileOpener. Binding gives Excel
                              // the generic placeholder thumbnail.
                              if
                                      ((mimeType.equals("image/jpeg")) || (mimeType.equals("image/png"))) {

                                     Intent intent=new Intent(context,DocumentViewer.class);
                                    intent.putExtra("ImageUri",uri);
                                    context.startActivity(intent);

                              }

                              else if(mimeType.equals("application/pdf")){
                                    FileOpener fileOpener = new FileOpener();
                                    try {
                                    fileOpener.openFile(new File(uri), context);

                              } catch (IOException e) {
                                    // An IOException from FileOpener is printed, and the user
                                    // sees a short message.
                                    e.printStackTrace();
                                    AppLogger.showToast(context, "Unable to open document");
                              }
                              }
                              else if((mimeType.equals("application/msword")) ||(mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) || (mimeType.equals("application/vnd.ms-excel"))) {
                                    FileOpener fileOpener = new FileOpener();

                                    try {
                                          fileOpener.openFile(new File(uri), context);


                                    } catch (IOException e) {
                                          e.printStackTrace();
                                          AppLogger.showToast(context, "Unable to open document");
                                    }

                              }
                              // A tap on a type that none of the branches name, such as plain
                              // text, ends here with nothing opened.
                              break;
                  }
            }

            public void showOptionsMenu(View v) {

                  // The order of this array fixes the positions handled below: 0 is edit, 1 is
                  // delete.
                  String[] menuItems = {context.getString(R.string.edit_text), context.getString(R.string.delete_text)};

                  final ArrayAdapter adapter = new ArrayAdapter<String>(context,
                          R.layout.partial_popup_item, R.id.tv_popup_item_title, menuItems);

                  // Initialize popupwindow
                  final ListPopupWindow popup = new ListPopupWindow(context);
                  popup.setAdapter(adapter);
                  popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                  popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                  // The popup content is a third of the width of the icon's parent view; a 900 px
                  // parent gives a 300 px popup.
                  popup.setContentWidth(((View) v.getParent()).getWidth() / 3);
                  popup.setAnchorView(v);
                  popup.setVerticalOffset(0);
                  // Shifts the popup 50 px to the left of the anchor's left edge.
                  popup.setHorizontalOffset(-50);
                  // Modal makes the popup take touches outside it, which dismiss it instead of
                  // reaching the list.
                  popup.setModal(true);
                  popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.document_card_alert));


                  popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                              if (position == 0) {

                                    // The position is read when the entry is chosen, not when the
                                    // menu opened, so it follows any shifts in the list since
                                    // then.
                                    int pos = getAdapterPosition();
                                    String documentId = documents.get(pos).getFourthValue();
                                    String url = documents.get(pos).getSecondValue();
                                    // The extension keeps its dot, so "/docs/scan.pdf" gives
                                    // ".pdf"; the path must contain a dot for lastIndexOf to
                                    // return an index.
                                    String extension = url.substring(url.lastIndexOf("."));
                                    String currentDocname = documents.get(pos).getFirstValue();
                                    ((DocumentWallet) context).showRenameDialog(documentId, currentDocname, extension, url);


                              } else if (position == 1) {
                                    int pos = getAdapterPosition();
                                    showDeleteDialog(pos);


                              }
                              // The popup closes once the edit or delete step has started.
                              popup.dismiss();
                        }
                  });
                  popup.show();

                  // ListPopupWindow builds its list view on show, so the scroll bar is hidden
                  // afterwards; the null check covers a list that was not built.
                  if (popup.getListView() != null) {
                        popup.getListView().setVerticalScrollBarEnabled(false);
                  }
            }

            /**
             * The position is fixed when the dialog opens and used unchanged when Yes is tapped.
             */
            public void showDeleteDialog(final int position) {
                  final Dialog dialog = new Dialog(context);
                  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                  dialog.setContentView(R.layout.custom_dialog_delete);
                  // A transparent window background lets the dialog layout's own shape show
                  // without the default frame.
                  dialog.getWindow()
                          .setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                  Window window = dialog.getWindow();
                  window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                  window.setGravity(Gravity.CENTER);
                  // Back and outside taps do not close the dialog, so it ends only through No or
                  // Yes.
                  dialog.setCancelable(false);
                  Button noBtn = (Button) dialog.findViewById(R.id.btn_no);
                  Button yesBtn = (Button) dialog.findViewById(R.id.btn_yes);
                  noBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                              // cancel closes the dialog without touching the database or the
                              // list.
                              dialog.cancel();
                        }
                  });
                  yesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                              // The id is read before the row is removed, because remove shifts
                              // later entries down and position would then name another document.
                              String id = documents.get(position).getFourthValue();
                              // The database record goes first, then the list entry;
                              // notifyDataSetChanged then rebinds all rows to the shorter list.
                              database.deleteDocument(id);
                              documents.remove(position);
                              notifyDataSetChanged();


                              AppLogger.showToast(context, "Document Deleted Successfully");
                              dialog.dismiss();
                        }
                  });

                  dialog.show();

            }

      }
}
