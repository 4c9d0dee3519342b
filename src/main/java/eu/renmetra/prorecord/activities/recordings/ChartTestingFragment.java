/*
 * Displays a loudness chart for one audio file, whose name and URI arrive as newInstance
 * arguments. onCreateView shows a loading layout and passes the chart view and URI to a
 * TestChartWorker on a new background thread. When the worker reports completion, the loader is
 * swapped for the chart on the UI thread. onAttach must have stored the activity and application
 * controller first, because the worker and its callback use both. Resuming and configuration
 * changes schedule a delayed repaint or reinitialization of the chart.
 */
package eu.renmetra.prorecord.activities.recordings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.visuals2.display.PerformaceAudioView;
import eu.renmetra.prorecord.visuals2.workers.IVisualWorkerCompleteListener;
import eu.renmetra.prorecord.visuals2.workers.TestChartWorker;
import eu.renmetra.prorecord.visuals2.workers.VisualWorker;

public class ChartTestingFragment extends Fragment {

    private static final String TAG = ChartTestingFragment.class.getSimpleName();

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static final String PARAM_FILENAME = "paramFilename";
    private static final String PARAM_FILE_URI = "paramFileURI";

    private String fileName;            /** Nazwa pliku */
    private String sFileURI;            /** URI z nazwą pliku */
    private PerformaceAudioView loudnessView;
    private AppController appController;

    private Activity activity;
    private View v;

    // VIEW STUFF:
    private SeekBar seekBar;

    private int oldProgress = 0;



    /**
     * The last value passed to onUpdateSeekDuration, also used as the seek bar's maximum.
     */
    private int duration = 0;


    /**
     * KONSTRUKTORY
     */
    public ChartTestingFragment() {
        // Required empty public constructor
    }


    public static ChartTestingFragment newInstance(String fileName, String fileUri) {
        ChartTestingFragment fragment = new ChartTestingFragment();
        Bundle args = new Bundle();

        args.putString(PARAM_FILENAME, fileName);
        args.putString(PARAM_FILE_URI, fileUri);


        fragment.setArguments(args);
        return fragment;
    }


    /**
     * LIFECYCLE STEPS
     */

    /** onCreate()
     * Przy tworzeniu fragmentu przepisujemy ew. parametry do zmiennych wewn.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, both fields stay null and the worker is built with a null URI.
        if (getArguments() != null) {
            fileName    = getArguments().getString(PARAM_FILENAME);
            sFileURI    = getArguments().getString(PARAM_FILE_URI);
        }
    }


    /** onCreateView()
     * Przy tworzeniu widoku fragmentu ładujemy wszelkie obiekty do aktualizacji
     * oraz ustawiamy odpowiednie akcje.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_chart_testing, container, false);

        loudnessView = (PerformaceAudioView) v.findViewById(R.id.loudnessView);
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);

        LinearLayout loudnessViewLoader = (LinearLayout) v.findViewById(R.id.loudnessViewLoader);

        // The chart stays hidden and the loader visible until the worker's completion callback
        // reverses them.
        loudnessView.setVisibility(View.GONE);
        loudnessViewLoader.setVisibility(View.VISIBLE);

        /** ODCZYT POPRZEZ WORKER
         *
         */
        TestChartWorker worker = new TestChartWorker(this.getContext(),loudnessView, sFileURI, appController);

        // The callback runs on the worker's thread, so the view changes are posted to the UI
        // thread through the activity stored in onAttach.
        worker.setVisualWorkerCompleteListener(new IVisualWorkerCompleteListener() {
            @Override
            public void onRunComplete(VisualWorker worker) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loudnessView.setVisibility(View.VISIBLE);
                        loudnessViewLoader.setVisibility(View.GONE);
                    }
                });

            }
        });

        // The worker runs off the UI thread, so this method returns before the chart is filled.
        new Thread(worker).start();

        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // onAttach runs before onCreate and onCreateView, so activity and appController are set by
        // the time the worker is built.
        activity = getActivity();
        appController = (AppController) activity.getApplication();
    }




    @Override
    public void onDetach() {
        super.onDetach();
    }




    public void onUpdateSeekDuration(int duration) {
        // Stores the duration and sets the seek bar's range to 0 through duration; for example,
        // 5000 allows positions 0 to 5000.
        this.duration = duration;
        seekBar.setMax(0);
        seekBar.setMax(duration);
    }




    /**
     * RESUME
     * Przy powrocie do fragmentu odswiezamy wykres z opoznieniem
     */
    @Override
    public void onResume() {
        super.onResume();

        // A Handler created on the main thread posts to the main looper, so the repaint runs on
        // the UI thread about 300 ms after resume.
        Handler refreshHandler = new Handler();

        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loudnessView.setNeedsRepaint();
            }
        }, 300);


    }


    /**
     * onConfigurationChanged
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Uses the same 300 ms delay on the main looper, but asks the chart to reinitialize rather
        // than only repaint.
        Handler refreshHandler = new Handler();

        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loudnessView.setNeedReinitialize();
            }
        }, 300);


    }


}
