/*
 * Generic RecyclerView adapter that holds a list and hands layout choice and row binding to a bind
 * listener. The listener gives a layout id per view type and fills each holder. If it also gives
 * item types, those become the view types; otherwise each position is its own view type. A
 * listener must be set, through a constructor or setOnBindDataListener, before the first holder is
 * created, because creation and binding call it directly. Row clicks go to the item click listener
 * with the holder's current position.
 */
package com.draronex.appcore.recyclerview.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.draronex.appcore.recyclerview.OnItemClickListener;

import java.util.List;

public class CommonAdapter<T> extends RecyclerView.Adapter<CommonViewHolder> {

	private List<T> mList;

	private OnItemClickListener listener;

	private OnBindDataListener<T> onBindDataListener;

	private OnMoreBindDataListener<T> onMoreBindDataListener;

	/**
	 * 返回当前所有数据源
	 */
	public List<T> getDatas(){
	    return mList;
    }

	public CommonAdapter() {

	}

	/**
	 * 需要与{@link #setOnBindDataListener}方法配合使用
	 * @param list
	 */
	public CommonAdapter(List<T> list) {
		this.mList = list;
	}

	public void setOnBindDataListener(OnBindDataListener<T> bindDataListener){
		this.onBindDataListener=bindDataListener;
	}

	/**
	 * Stores the listener in both fields, so getItemViewType uses its item types instead of
	 * positions.
	 */
	public void setOnBindDataListener(OnMoreBindDataListener<T> bindDataListener){
		this.onBindDataListener=bindDataListener;
		this.onMoreBindDataListener = bindDataListener;
	}

	/**
	 * 不需要再调用{@link #setOnBindDataListener}方法
	 * @param list
	 * @param bindDataListener
	 */
	public CommonAdapter(List<T> list, OnBindDataListener<T> bindDataListener) {
		this.mList = list;
		this.onBindDataListener = bindDataListener;
	}

	/**
	 * 不需要再调用{@link #setOnBindDataListener}方法
	 * @param list
	 * @param bindDataListener
	 */
	public CommonAdapter(List<T> list, OnMoreBindDataListener<T> bindDataListener) {
		this.mList = list;
		this.onBindDataListener = bindDataListener;
		this.onMoreBindDataListener = bindDataListener;
	}

	@Override
	public int getItemViewType(int position) {
		// With no typed listener, the position itself is the view type, so row 5 asks
		// getLayoutId(5) and holders are reused only for the same position.
		return onMoreBindDataListener!=null?onMoreBindDataListener.getItemType(position):position;
	}

	@Override
	public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return CommonViewHolder.getViewHolder(parent, onBindDataListener.getLayoutId(viewType));
	}

	@Override
	public void onBindViewHolder(CommonViewHolder holder, int position) {
		onBindDataListener
				.onBindViewHolder(mList.get(position), holder, getItemViewType(position), position);
		// 设置监听事件
		holder.itemView.setOnClickListener((view)->{
            // The position is read when the click happens, not when the row was bound, because
            // rows may have moved since then; NO_POSITION during a pending change drops the click.
            if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(holder.itemView, holder.getAdapterPosition());
            }
		});
	}

	/**
	 * 设置item点击监听事件（如果在item里面设置CLickable=true,那么此监听无效）
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return mList == null ? 0 : mList.size();
	}

	public long getItemId(int position) {
		return position;
	}

	public interface OnBindDataListener<T> {
		int getLayoutId(int type);
		void onBindViewHolder(T model, CommonViewHolder viewHolder, int type, int position);
	}

	public interface OnMoreBindDataListener<T> extends OnBindDataListener<T> {
		int getItemType(int position);
	}
}
