# Stand-in for PRIMA, the outside promoter (TF binding site) enrichment program
# ("analyzeFingerprints_Linux.exe", started through the wrapper run.pl), which is not part of this
# project. It takes the TF hits of each gene from a fingerprint file instead of scanning promoter
# sequences, and tests each gene set against each TF with the hypergeometric tail.
#
# PromoterAnalysisTool (edu.mitetix.compbio.promoters) writes tempIDs.txt (identifier<TAB>setNumber,
# from 1) and tempBG.txt (the background, one identifier a line) and runs, in its working folder,
#   /usr/bin/perl run.pl ./analyzeFingerprints_Linux.exe -expander -geneId llid ... -bgFile "tempBG.txt"
#     -fpFile "moredata/human_fingerprints.txt" -tarFile "tempIDs.txt" -outFile "tempOUT.txt"
#     -fix bonf|none -pval 0.05
# (the quotes reach the program and are dropped here). Used: -bgFile, -fpFile, -tarFile, -outFile,
# -fix, -pval, and -stdout/-stderr, files that get a copy of the messages. The program name and the
# promoter options (-geneId, -hitsFrom, -hitsTo, -hitsRegions, -pwmFile) are not used.
#
# The fingerprint file (-fpFile): one TF hit a line, tab-separated,
#   identifier  TF short name  TF name  score
# e.g. "4899<TAB>M00652<TAB>NRF-1<TAB>0.93"; empty lines and lines starting with # are skipped.
#
# Within the background (N genes), a TF bound in K genes is tested against each set of n genes with
# k >= 1 of them bound: p = P(X >= k), X hypergeometric; with -fix bonf p is multiplied by the number
# of TFs in the fingerprint file (at most 1). Rows with p at most -pval go to -outFile after a header
# line, tab-separated:
#   setNumber  "TF name [short name]"  p  "percent,k,n"  "percent,K,N"  "gene(score) gene(score) ..."
# Exit 0 on success; on failure a message goes to stderr and the exit status is 1.
use strict;
use warnings;

my %opt;
shift @ARGV if @ARGV && $ARGV[0] !~ /^-/;
while (@ARGV) {
	my $k = shift @ARGV;
	next if $k eq '-expander';
	($opt{$k} = shift(@ARGV) // '') =~ s/^"(.*)"$/$1/;
}
my %logged;
sub report {
	my ($fh, $key, $msg) = @_;
	print $fh "run.pl stand-in: $msg\n";
	if ($opt{$key} && open(my $log, $logged{$key}++ ? '>>' : '>', $opt{$key})) { print $log "$msg\n"; close($log); }
}
sub fail { report(\*STDERR, '-stderr', $_[0]); exit 1; }
sub rows {
	my ($f) = @_;
	open(my $in, '<', $f) or fail("cannot read $f");
	my @rows = map { [split /\t/, s/[\r\n]+$//r] } grep { /\S/ && !/^#/ } <$in>;
	close($in);
	return @rows;
}
my @lf = (0);
sub lf { my ($n) = @_; push @lf, $lf[-1] + log(scalar @lf) while @lf <= $n; return $lf[$n]; }
sub lc2 { my ($n, $k) = @_; return lf($n) - lf($k) - lf($n - $k); }
# P(X >= k) for X hypergeometric: n draws from N holding K marked
sub tail {
	my ($N, $K, $n, $k) = @_;
	my $p = 0;
	for my $i ($k .. ($K < $n ? $K : $n)) {
		$p += exp(lc2($K, $i) + lc2($N - $K, $n - $i) - lc2($N, $n)) if $n - $i <= $N - $K;
	}
	return $p;
}

for (qw(-bgFile -fpFile -tarFile -outFile -pval)) { fail("no $_ given") unless defined $opt{$_}; }
report(\*STDERR, '-stderr', "testing $opt{-tarFile} with $opt{-fpFile}");
my %bg = map { $_->[0] => 1 } rows($opt{-bgFile});
my $N = keys %bg;
my (%name, %hits);
for (rows($opt{-fpFile})) {
	my ($gene, $short, $tf, $score) = @$_;
	$name{$short} = "$tf [$short]";
	$hits{$short}{$gene} = $score if $bg{$gene};
}
my %sets;
for (rows($opt{-tarFile})) { $sets{$_->[1]}{$_->[0]} = 1 if $bg{$_->[0]}; }

my $m = keys %name;
my @out;
for my $s (sort { $a <=> $b } keys %sets) {
	my @set = sort keys %{$sets{$s}};
	my $n = @set;
	for my $tf (sort keys %name) {
		my @bound = grep { exists $hits{$tf}{$_} } @set;
		my $k = @bound;
		my $K = keys %{$hits{$tf}};
		next if $k == 0;
		my $p = tail($N, $K, $n, $k);
		$p = $p * $m < 1 ? $p * $m : 1 if ($opt{-fix} // '') eq 'bonf';
		next if $p > $opt{-pval};
		push @out, [$s, $p, sprintf("%d\t%s\t%.6g\t%.1f,%d,%d\t%.1f,%d,%d\t%s\n", $s, $name{$tf}, $p, 100 * $k / $n, $k, $n,
			100 * $K / $N, $K, $N, join(' ', map { "$_($hits{$tf}{$_})" } @bound))];
	}
}
open(my $res, '>', $opt{-outFile}) or fail("cannot write $opt{-outFile}");
print $res "set\tTF\tp-value\tset hits\tbackground hits\tgenes\n";
print $res map { $_->[2] } sort { $a->[0] <=> $b->[0] || $a->[1] <=> $b->[1] } @out;
close($res);
report(\*STDOUT, '-stdout', scalar(@out) . " enriched set/TF pairs of " . scalar(keys %sets) . " sets and $m TFs");
exit 0;
