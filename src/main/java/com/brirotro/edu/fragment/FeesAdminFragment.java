/*
 * Shows fee collection totals split by payment method (cheque, cash, online, DD and overall),
 * fetched from the server when the view is created and again whenever the reload text is tapped.
 * loadStatistics is the only loader: it checks connectivity, shows the shared progress dialog,
 * then fills the five amount labels on an "ok" status or puts a message into noStatisticsText
 * otherwise. Every outcome leaves either statisticsContainer or noStatisticsText visible. Two
 * cards open the student-based and the due-date or installment fee search screens.
 */
package com.brirotro.edu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.FeeSearchByDueDateOrInstallmentActivity;
import com.brirotro.edu.activity.FeeSearchCommonActivity;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

public class FeesAdminFragment extends BaseFragment {

	/**
	 * Bound in onCreateView before loadStatistics runs, so the network callbacks can always write
	 * to them.
	 */
	TextView	chequePayment, cashPayment, onlinePayment, ddPayment, totalPayment, noStatisticsText,reloadText;
	View		statisticsContainer;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fees_admin, container, false);
		// Runs before loadStatistics at the end of this method, which reaches the API through
		// getService().
		ApiClient.getInstance().createService();
		loadAd(view.findViewById(R.id.adView), 53);
		setActionBarTitle(getString(R.string.fragment_fees_title));

		// Writing code for all Card View.
		CardView cvSearchByStudent = (CardView) view.findViewById(R.id.cvSearchByStudent);
		CardView cvSearchByDue = (CardView) view.findViewById(R.id.cvSearchByDue);

		chequePayment = (TextView) view.findViewById(R.id.tvChequePayment);
		cashPayment = (TextView) view.findViewById(R.id.tvCashPayment);
		onlinePayment = (TextView) view.findViewById(R.id.tvOnlinePayment);
		ddPayment = (TextView) view.findViewById(R.id.tvDdPayment);
		totalPayment = (TextView) view.findViewById(R.id.tvTotalPayment);
		noStatisticsText = (TextView) view.findViewById(R.id.tvNoStatisticsData);
		reloadText=(TextView)view.findViewById(R.id.tvReload);

		statisticsContainer = view.findViewById(R.id.containerStatisticsData);

		cvSearchByStudent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), FeeSearchCommonActivity.class);
				startActivity(intent);
			}
		});
		cvSearchByDue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), FeeSearchByDueDateOrInstallmentActivity.class);
				startActivity(intent);
			}
		});

// Tapping reload repeats the whole fetch, including the connectivity check, so an offline or
// failed load can be retried without rebuilding the view.
reloadText.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View view) {
loadStatistics();
	}
});

		loadStatistics();
		return view;
	}

	/**
	 * For loading the statistics of the FEES.
	 **/
	private void loadStatistics() {
		// Offline, no request is sent and the progress dialog is never shown, so there is nothing
		// to dismiss on this path.
		if (CommonUtils.isNetworkAvailable(getActivity())) {
			progressDialog.show();
			// The dialog is handed to ApiCallback as well, so the failure path can rely on it when
			// isRetrying() returns early.
			ApiClient.getInstance().getService().fetchTotalPayment(userSession.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					if(progressDialog.isShowing())
						progressDialog.dismiss();
					try {
						// For a non-2xx status Retrofit's body() is null, so the resulting
						// exception lands in the catch below and shows the parsing-error text
						// instead of crashing.
						JSONObject object = new JSONObject(response.body().string());
						if (object.getString("status").equalsIgnoreCase("ok")) {
							noStatisticsText.setVisibility(View.GONE);
							statisticsContainer.setVisibility(View.VISIBLE);
							String rupeesSymbol = getString(R.string.rupees_symbol);
							// Only the first element of "data" is read; an empty array makes
							// getJSONObject(0) throw, which also ends in the parsing-error
							// message.
							JSONObject jsonObject = object.getJSONArray("data").getJSONObject(0);
							// Each label is the currency string, a space, then the raw field text,
							// so a cheque_payment of 1500 shows as the symbol followed by " 1500";
							// getString also turns numeric JSON values into text.
							chequePayment.setText(rupeesSymbol + " " + jsonObject.getString("cheque_payment"));
							cashPayment.setText(rupeesSymbol + " " + jsonObject.getString("cash_payment"));
							onlinePayment.setText(rupeesSymbol + " " + jsonObject.getString("online_payment"));
							ddPayment.setText(rupeesSymbol + " " + jsonObject.getString("dd_payment"));
							totalPayment.setText(rupeesSymbol + " " + jsonObject.getString("total_payment"));
						}
						else {
							statisticsContainer.setVisibility(View.GONE);
							// A status other than "ok" shows the server's "messages" text in place
							// of the figures.
							noStatisticsText.setText(object.getString("messages"));
							noStatisticsText.setVisibility(View.VISIBLE);
						}
					} catch (Exception e){
						e.printStackTrace();
						statisticsContainer.setVisibility(View.GONE);
						noStatisticsText.setText(R.string.toast_parsing_error);
						noStatisticsText.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable throwable) {
					super.onFailure(call, throwable);
					// While ApiCallback is retrying, the method returns before touching the dialog
					// or the panels, so the error text does not replace the view mid-retry.
					if (isRetrying()) return;
					if(progressDialog.isShowing())
						progressDialog.dismiss();
					statisticsContainer.setVisibility(View.GONE);
					noStatisticsText.setText(R.string.server_error);
					noStatisticsText.setVisibility(View.VISIBLE);
				}
			});
		}else{
			statisticsContainer.setVisibility(View.GONE);
			noStatisticsText.setText("No Internet Connection!");
			noStatisticsText.setVisibility(View.VISIBLE);
		}
	}
}
