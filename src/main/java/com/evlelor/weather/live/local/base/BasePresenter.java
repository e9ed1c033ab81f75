package com.evlelor.weather.live.local.base;

/**
 * Holds at most one view. getView returns null before attachView and after detachView.
 */
public abstract class BasePresenter<V extends MvpView> {
    private V view;

    /**
     * Attaches the view this presenter works with.
     */
    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }

}
