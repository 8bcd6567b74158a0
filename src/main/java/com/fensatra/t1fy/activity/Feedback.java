/*
 * Sends the user's feedback text to a SOAP web service and reports the outcome in a toast. The
 * submit button rejects empty input, then shows a loading dialog and runs the SOAP call on an
 * RxJava io thread, with the result handled on the main thread. Both success and error close the
 * dialog. The sender's phone number ("telnumber") and the service address ("feedbackurl") come
 * from default shared preferences.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fensatra.resources.R;

import java.io.IOException;

import app.order3.DialogUtils;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 意见反馈
 */
public class Feedback extends BaseActivity {
    private EditText contentField;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "意见反馈";
        actionVisible = false;
        Button sub = (Button) findViewOrThrow(R.id.sub);
        contentField = (EditText) findViewOrThrow(R.id.content);
        sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // length() counts characters, so text made only of spaces passes this check.
                if (contentField.length() == 0) {
                    DialogUtils.showToast(Feedback.this, "请先输入反馈内容！");
                    return;
                }

                showLoadingDialog();
                // The text is read on the main thread here; only the SOAP work inside map runs on
                // the io thread.
                io.reactivex.Observable.just(contentField.getText().toString())
                        .map(new io.reactivex.functions.Function<String, String>() {
                            @Override
                            public String apply(String netAddress) throws IOException, XmlPullParserException {
                                // Sends an AddFeedBack request with the mobile number and the
                                // text, then returns the first property of the reply body. An
                                // IOException or XmlPullParserException goes to the error
                                // consumer.
                                SoapObject request = new SoapObject
                                        ("http://tempuri.org/", "AddFeedBack");
                                request.addProperty("mobile", PreferenceManager.getDefaultSharedPreferences(Feedback.this).getString("telnumber", ""));
                                request.addProperty("feedContent", netAddress);
                                org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(100);
                                envelope.bodyOut = request;
                                envelope.dotNet = true;
                                envelope.setOutputSoapObject(request);

                                org.ksoap2.transport.HttpTransportSE httpTransport=new org.ksoap2.transport.HttpTransportSE(PreferenceManager.getDefaultSharedPreferences(Feedback.this)
                                        .getString("feedbackurl", "http://feedback.example/FeedBack.asmx"));
                                httpTransport.call("http://tempuri.org/AddFeedBack", envelope);
                                SoapObject result = (SoapObject) envelope.bodyIn;
                                return result.getProperty(0).toString();
                            }
                        })
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(new io.reactivex.functions.Consumer<String>() {
                            @Override
                            public void accept(String result) {
                                // The returned value is not inspected; any call that ends without
                                // an error counts as success.
                                dismissLoading();
                                DialogUtils.showToast(Feedback.this, "感谢你的反馈，我们已经收到你的意见和建议！");
                            }
                        }, new io.reactivex.functions.Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                dismissLoading();
                                DialogUtils.showToast(Feedback.this, "反馈失败！");
                            }
                        });
            }
        });

    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.feedback);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
